/*
 * Formats a category-count list by its size, so an empty list gives "0 loaded".
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderCategoryCount

internal object CatalogueOverviewLabel : (List<ProviderCategoryCount>) -> String {
    override fun invoke(it: List<ProviderCategoryCount>) = "${it.size} loaded"
}
