/*
 * A callback that navigates by setting the view model's current screen to Account each time it is
 * invoked.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel

class OpenAccountScreen(private val viewModel: AkiViewModel) : () -> Unit {
        override fun invoke() {
                viewModel.currentScreen = AkiScreen.Account
        }
}
