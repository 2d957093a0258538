/*
 * A no-argument callback that turns subtitles off on the view model's player session.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

private class DisableSubtitlesAction(private val viewModel: AkiViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.disableSubtitles()
    }
}
