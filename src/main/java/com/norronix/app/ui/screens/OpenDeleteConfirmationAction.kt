/*
 * Function object that sets the shared delete-confirmation flag to true; it never clears it.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenDeleteConfirmationAction(
    private val showDeleteConfirmation: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDeleteConfirmation.value = true
    }
}
