/*
 * Suspends while the scroll state animates to the given pixel offset.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.ScrollState

private suspend fun scrollToOffset(state: ScrollState, offset: Int) {
    state.animateScrollTo(offset)
}
