/*
 * Draws four tabs that read and set one selected index: 0 Xtream, 1 M3U, 2 XMLTV, 3 Stalker,
 * matching how Submit maps indices to provider types.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Renders the provider type tabs.
 */
internal class AddProviderSheetTabs(
    private val selectedTab: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Each onClick is remembered, so recompositions reuse one lambda per tab instead of
        // creating new ones.
        DPadFocusableTab(selected = selectedTab.value == 0, text = "Xtream", onClick = remember { { selectedTab.value = 0 } })
        DPadFocusableTab(selected = selectedTab.value == 1, text = "M3U", onClick = remember { { selectedTab.value = 1 } })
        DPadFocusableTab(selected = selectedTab.value == 2, text = "XMLTV", onClick = remember { { selectedTab.value = 2 } })
        DPadFocusableTab(selected = selectedTab.value == 3, text = "Stalker", onClick = remember { { selectedTab.value = 3 } })
    }
}
