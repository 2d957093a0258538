/*
 * A callback that opens the guide by setting the shared guide flag to true.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

private class ShowGuideAction(private val showingGuide: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showingGuide.value = true
    }
}
