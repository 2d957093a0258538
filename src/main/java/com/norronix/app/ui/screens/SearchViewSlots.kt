/*
 * Holds two stored composable lambdas: a small close icon and a fixed-height spacer that a lazy
 * list can emit as item content.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object SearchViewSlots {
    /**
     * With a null content description, accessibility services get no label for the icon; it is
     * drawn at 16 dp with white at 0.4 alpha.
     */
    internal val clearQueryIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.4f))
    }
    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list's item; it adds 100
     * dp of blank space.
     */
    internal val bottomSpacer: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
        androidx.compose.foundation.layout.Spacer(Modifier.height(100.dp))
    }
}
