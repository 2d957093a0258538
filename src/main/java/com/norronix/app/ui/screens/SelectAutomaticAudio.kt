package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

private class SelectAutomaticAudio(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        // playerSession is read on each click, not fixed at construction.
        viewModel.playerSession.selectAutomaticAudio()
    }
}
