/*
 * Draws a server icon for one provider. Its tint comes from comparing the shared selected id with
 * this provider's id, so the icon recomposes whenever that selection changes.
 */
package com.norronix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.norronix.app.data.entities.ProviderEntity

@Composable
internal fun ProviderIcon(
    provider: ProviderEntity,
    selectedProviderID: MutableState<String>
) {
    Icon(
        imageVector = Icons.Default.Dns,
        contentDescription = null,
        // Highlight the icon of the currently selected provider
        tint = if (selectedProviderID.value == provider.id) {
            Color(0xFF00C6FF)
        } else {
            // Icons that are not selected stay at 60% white, the same dimmed tint as the All
            // Providers icon.
            Color.White.copy(alpha = 0.6f)
        }
    )
}
