/*
 * Wraps MobileEmptyWelcomePanel in a lazy-list item lambda, passing along the view model and the
 * providersAreEmpty flag unchanged.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel

internal fun akiMobileEmptyHomeWelcome(
    viewModel: AkiViewModel,
    providersAreEmpty: Boolean,
): @Composable LazyItemScope.() -> Unit = {
    MobileEmptyWelcomePanel(viewModel, providersAreEmpty)
}
