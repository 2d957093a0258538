/*
 * A callback that only sets the shared cacheCleared flag to true; calling it again keeps it true.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

class ClearCacheAction(private val cacheCleared: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
                cacheCleared.value = true
        }
}
