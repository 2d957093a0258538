/*
 * Draws a header overflow button that opens a dropdown with Edit and Delete entries. All three
 * MutableState flags belong to the caller. The button sets showHeaderMenu, dismissal clears it,
 * and each entry closes the menu before raising its own flag. The caller reacts to showEditSheet
 * or showDeleteConfirmation to show the sheet or dialog.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.norronix.app.ui.components.AkiMobileHeaderIconButton

internal class ProviderDetailsHeaderActions(
    private val showHeaderMenu: MutableState<Boolean>,
    private val showEditSheet: MutableState<Boolean>,
    private val showDeleteConfirmation: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        headerScope: RowScope,
    ) {
        // The dropdown is placed relative to this Box, so it opens anchored at the button's
        // top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            AkiMobileHeaderIconButton(
                icon = Icons.Default.MoreVert,
                contentDescription = "Provider actions",
                onClick = { showHeaderMenu.value = true },
            )
            // Reading showHeaderMenu.value here makes the menu recompose whenever the flag
            // changes; tapping outside sets it back to false.
            DropdownMenu(
                expanded = showHeaderMenu.value,
                onDismissRequest = { showHeaderMenu.value = false },
                modifier = Modifier.background(Color(0xFF1C1C1E)),
            ) {
                // The menu flag is cleared before the edit flag is set, so the dropdown closes as
                // the sheet opens.
                DropdownMenuItem(
                    text = { Text("Edit", color = Color.White) },
                    onClick = {
                        showHeaderMenu.value = false
                        showEditSheet.value = true
                    },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null, tint = Color.White) },
                )
                // Delete only raises the confirmation flag; no deletion happens from this menu.
                DropdownMenuItem(
                    text = { Text("Delete", color = Color(0xFFFF6170)) },
                    onClick = {
                        showHeaderMenu.value = false
                        showDeleteConfirmation.value = true
                    },
                    leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null, tint = Color(0xFFFF6170)) },
                )
            }
        }
    }
}
