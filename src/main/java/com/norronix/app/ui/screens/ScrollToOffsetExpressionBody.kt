/*
 * Animates the scroll state to an offset and can only be called from a coroutine.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.ScrollState

private suspend fun scrollToOffset(state: ScrollState, offset: Int) =
    state.animateScrollTo(offset)
