package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

private class SelectChannelAction(
    private val viewModel: AkiViewModel,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        // The channel is fixed when the action is built, not when it is invoked.
        this.viewModel.selectChannel(this.channel)
    }
}
