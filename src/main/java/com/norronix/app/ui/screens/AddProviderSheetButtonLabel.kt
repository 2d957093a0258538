/*
 * Composable content for the sheet's submit button, labelled "Save Changes" when an existing
 * provider is passed in and "Connect" otherwise.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norronix.app.data.entities.ProviderEntity

internal class AddProviderSheetButtonLabel(
    private val editingProvider: ProviderEntity?,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only whether editingProvider is null matters; none of its fields are read.
        Text(text = if (editingProvider != null) "Save Changes" else "Connect", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
