/*
 * Callable that, when invoked, passes its stored channel to the view model's selectChannel.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

internal class SelectChannelAction(
    private val viewModel: AkiViewModel,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectChannel(channel)
    }
}
