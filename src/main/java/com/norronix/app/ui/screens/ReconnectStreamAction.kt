/*
 * A no-argument callback that asks the view model's player session to reconnect the live stream.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

internal class ReconnectStreamAction(private val viewModel: AkiViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.reconnectLiveStream()
    }
}
