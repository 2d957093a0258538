/*
 * Renders each lazy-grid index as a category tile, casting the list entry to MobileHomeCategory
 * and marking the tile whose id is "all".
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The cast throws for entries of any other type; remember keeps the same click wrapper until
 * onClick or category changes.
 */
fun akiMobileGridCategoryItem(
    items: List<Any?>,
    onClick: (MobileHomeCategory) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val category = items[index] as MobileHomeCategory
    MobileHomeCategoryTile(
        category,
        category.id == "all",
        remember(onClick, category) { AkiMobileCategoryTileClick(onClick, category) },
    )
}
