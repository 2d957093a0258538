/*
 * A callback that hands audio track choice back to automatic selection on the player session.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

private class SelectAutomaticAudioAction(private val viewModel: AkiViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectAutomaticAudioTrack()
    }
}
