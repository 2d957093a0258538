/*
 * Returns a lazy-list item that renders the "Live TV Categories" section, where picking a category
 * records its group ID and changes screen through AkiMobileCategorySelect.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel

internal fun akiMobileEmptyHomeCategories(
    categories: List<MobileHomeCategory>,
    viewModel: AkiViewModel,
): @Composable LazyItemScope.() -> Unit = {
    MobileHomeCategorySection(
        "Live TV Categories",
        categories,
        2,
        AkiMobileCategorySelect(viewModel),
    )
}
