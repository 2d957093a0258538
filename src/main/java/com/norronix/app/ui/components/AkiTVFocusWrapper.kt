/*
 * Compose wrapper for TV focus: it tracks focus in local state and uses it for the scale, the
 * border and the content lambda.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Makes its content reachable by D-pad: the box takes focus, grows slightly and gets a border in
 * focusColor while focused, and hands the focus state to the content.
 */
@Composable
fun AkiTVFocusWrapper(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusColor: Color = AkiAccent,
    shape: Shape = RoundedCornerShape(12.dp),
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    // Local state, so focus is tracked per wrapper and starts unfocused.
    var isFocused by remember { mutableStateOf(false) }
    // onFocusChanged sits before focusable so it sees that node's focus; the border comes after
    // clip so it follows the shape.
    Box(
        modifier = modifier
            .graphicsLayer {
                // Scaling in the graphics layer enlarges the drawing by 5% without changing
                // layout, so neighbours do not shift.
                val scale = if (isFocused) 1.05f else 1.0f
                scaleX = scale
                scaleY = scale
            }
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clip(shape)
            .then(if (isFocused) Modifier.border(2.dp, focusColor, shape) else Modifier)
            .clickable(onClick = onClick)
    ) {
        // The content gets the same flag to restyle itself.
        content(isFocused)
    }
}
