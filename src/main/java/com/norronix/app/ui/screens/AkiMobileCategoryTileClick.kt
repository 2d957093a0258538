/*
 * Adapts a category-taking click handler into a no-argument callback bound to one category.
 */
package com.norronix.app.ui.screens

internal class AkiMobileCategoryTileClick(
    private val onClick: (MobileHomeCategory) -> Unit,
    private val category: MobileHomeCategory,
) : Function0<Unit> {
    override fun invoke() {
        onClick(category)
    }
}
