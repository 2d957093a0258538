package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

/**
 * Bound to one channel; selection goes through the view model.
 */
private class SelectChannelAction(
    private val viewModel: AkiViewModel,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectChannel(channel)
    }
}
