/*
 * When a home category is picked, stores its group ID on the view model and switches to the live
 * screen.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel

internal class HomeCategorySelected(
    private val viewModel: AkiViewModel
) : Function1<MobileHomeCategory, Unit> {
    override fun invoke(cat: MobileHomeCategory) {
        viewModel.selectedGroupID = cat.groupID
        viewModel.currentScreen = AkiScreen.Live
    }
}
