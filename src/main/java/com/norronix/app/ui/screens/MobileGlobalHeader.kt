/*
 * Wires the shared mobile header's settings, sources and search buttons to screen changes on the
 * view model.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.ui.components.AkiMobileHeader

/**
 * Header of the tab screens. Search, Settings and Sources have no tab, so its search button and
 * menu are their way in.
 */
@Composable
fun MobileGlobalHeader(viewModel: AkiViewModel, title: String) {
    // Each callback only assigns viewModel.currentScreen, so the header holds no navigation state
    // of its own.
    AkiMobileHeader(
        title = title,
        onSettingsClick = { viewModel.currentScreen = AkiScreen.Settings },
        onSourcesClick = { viewModel.currentScreen = AkiScreen.Sources },
        onSearchClick = { viewModel.currentScreen = AkiScreen.Search }
    )
}
