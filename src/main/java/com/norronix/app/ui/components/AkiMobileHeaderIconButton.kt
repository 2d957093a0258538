/*
 * Header button: a 40dp circle on an 8% white backdrop holding a 20dp tinted icon.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Round icon button used in the header bar. */
@Composable
fun AkiMobileHeaderIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.White
) {
    // The caller's modifier comes first, and the fixed size and circular backdrop are chained
    // after it.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(40.dp)
            .background(Color.White.copy(alpha = 0.08f), CircleShape)
    ) {
        // contentDescription may be null for a purely decorative icon; the tint defaults to white.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(20.dp)
        )
    }
}
