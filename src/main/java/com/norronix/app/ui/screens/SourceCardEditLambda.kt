/*
 * Menu action that collapses the card's dropdown first and then runs the edit callback.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SourceCardEditLambda(
    val menuExpanded: MutableState<Boolean>,
    val onEdit: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        menuExpanded.value = false
        onEdit.invoke()
    }
}
