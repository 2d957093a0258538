/*
 * Immutable home category with an icon; groupID is optional and defaults to null.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class MobileHomeCategory(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val groupID: String? = null
)
