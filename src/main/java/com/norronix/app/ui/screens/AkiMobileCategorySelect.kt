package com.norronix.app.ui.screens

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel

internal class AkiMobileCategorySelect(
    private val viewModel: AkiViewModel,
) : Function1<MobileHomeCategory, Unit> {
    /**
     * The group is stored even when routing to Sources rather than Live.
     */
    override fun invoke(category: MobileHomeCategory) {
        viewModel.selectedGroupID = category.groupID
        // Without any provider there is nothing to watch yet, so go to the sources screen instead.
        viewModel.currentScreen = if (viewModel.providers.value.isEmpty()) AkiScreen.Sources else AkiScreen.Live
    }
}
