package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

private class RetryPlayback(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        // playerSession is read on each click, so the current session retries.
        viewModel.playerSession.retry()
    }
}
