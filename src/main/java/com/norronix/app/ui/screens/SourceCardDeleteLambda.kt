/*
 * Menu action that collapses the card's dropdown first and then runs the delete callback.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SourceCardDeleteLambda(
    val menuExpanded: MutableState<Boolean>,
    val onDelete: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        menuExpanded.value = false
        onDelete.invoke()
    }
}
