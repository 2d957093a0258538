/*
 * Cancel callback that only hides the delete prompt and leaves the provider untouched.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideDeleteConfirmation(private val showDeleteConfirmation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmation.value = false
    }
}
