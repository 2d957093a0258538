/*
 * Lazy-list item wrappers that forward straight to existing mobile home sections.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver means this can only be called as lazy list item content.
 */
@Composable
internal fun LazyItemScope.HomeLandingEmptyContinueItem() = MobileEmptyContinueSection()

/**
 * The text is fixed here, so update it when the supported portal types change.
 */
@Composable
internal fun LazyItemScope.HomeLandingSupportItem() = MobileHomeSupportLine("Supports Xtream, M3U, and Stalker portals")
