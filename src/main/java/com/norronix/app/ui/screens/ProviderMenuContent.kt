/*
 * Builds the provider dropdown's entries: an All Providers item that clears the selection, then a
 * divider, then one item per provider in the list's given order. Every item reads and writes the
 * same selectedProviderID and showProviderMenu states. A click therefore changes the selection and
 * closes the menu, and the labels and icons recompose to move the highlight. The function must run
 * inside a ColumnScope, such as a dropdown menu's content.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.norronix.app.data.entities.ProviderEntity

@Composable
internal fun ColumnScope.ProviderMenuItems(
    sortedProviders: List<ProviderEntity>,
    selectedProviderID: MutableState<String>,
    showProviderMenu: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { AllProvidersTitle(selectedProviderID) },
        onClick = remember { { clearProviderSelection(selectedProviderID, showProviderMenu) } },
        leadingIcon = { AllProvidersIcon(selectedProviderID) }
    )

    Divider(color = Color.White.copy(alpha = 0.05f))

    sortedProviders.forEach { provider ->
        DropdownMenuItem(
            text = { ProviderMenuLabel(provider, selectedProviderID) },
            onClick = remember(provider) { { selectProvider(provider, selectedProviderID, showProviderMenu) } },
            leadingIcon = { ProviderIcon(provider, selectedProviderID) }
        )
    }
}

// An empty id means no provider is chosen, so every provider's titles show.
@Composable
internal fun AllProvidersTitle(selectedProviderID: MutableState<String>) {
    Text("All Providers", color = if (selectedProviderID.value.isEmpty()) Color(0xFF00C6FF) else Color.White)
}

/**
 * Clears the selection and closes the menu in one step.
 */
internal fun clearProviderSelection(selectedProviderID: MutableState<String>, showProviderMenu: MutableState<Boolean>) {
    selectedProviderID.value = ""
    showProviderMenu.value = false
}

@Composable
internal fun AllProvidersIcon(selectedProviderID: MutableState<String>) {
    Icon(
        imageVector = Icons.Default.AllInclusive,
        contentDescription = null,
        tint = if (selectedProviderID.value.isEmpty()) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.6f)
    )
}

@Composable
internal fun ProviderMenuLabel(provider: ProviderEntity, selectedProviderID: MutableState<String>) {
    // Matching is by id alone. If two providers shared an id, selecting one would highlight both
    // labels.
    Text(provider.name, color = if (selectedProviderID.value == provider.id) Color(0xFF00C6FF) else Color.White)
}

/**
 * Writing the provider's id drives the highlight in ProviderMenuLabel and ProviderIcon. Setting
 * the menu flag to false hides the dropdown.
 */
internal fun selectProvider(provider: ProviderEntity, selectedProviderID: MutableState<String>, showProviderMenu: MutableState<Boolean>) {
    selectedProviderID.value = provider.id
    showProviderMenu.value = false
}
