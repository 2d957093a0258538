package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

private class DisableSubtitles(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        // playerSession is read on each click, so the current session is affected.
        viewModel.playerSession.disableSubtitles()
    }
}
