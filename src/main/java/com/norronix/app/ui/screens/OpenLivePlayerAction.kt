/*
 * A no-argument action that switches the view model's current screen to the live player.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel

internal class OpenLivePlayerAction(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        this.viewModel.currentScreen = AkiScreen.LivePlayer
    }
}
