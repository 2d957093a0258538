/*
 * Row-scoped composable for a header's trailing actions. It keeps the view model and the add-sheet
 * flag only to build the click handler, and it draws a single tinted icon button.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.norronix.app.AkiViewModel
import com.norronix.app.ui.components.AkiMobileHeaderIconButton

/**
 * Header action with one add button; its click goes through SourceManagementTryAddLambda with this view
 * model and sheet flag.
 */
internal class SourceManagementHeaderActions(
    private val viewModel: AkiViewModel,
    private val showAddSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A new SourceManagementTryAddLambda object is built on every recomposition of this
        // header, so the button gets a fresh handler each time.
        AkiMobileHeaderIconButton(
            icon = Icons.Default.Add,
            contentDescription = "Add provider",
            onClick = SourceManagementTryAddLambda(viewModel, showAddSheet),
            tint = Color(0xFF6556EC),
        )
    }
}
