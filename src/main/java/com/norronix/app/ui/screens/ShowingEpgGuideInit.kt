/*
 * Each call creates a new, separate mutable Boolean state that starts false.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowingEpgGuideInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
