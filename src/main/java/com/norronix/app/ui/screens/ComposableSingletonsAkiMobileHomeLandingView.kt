package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AkiMobileHomeLandingLambda1() = MobileEmptyContinueSection()

/**
 * The text is fixed here, so update it when the supported portal types change.
 */
@Composable
internal fun LazyItemScope.AkiMobileHomeLandingLambda2() = MobileHomeSupportLine("Supports Xtream, M3U, and Stalker portals")
