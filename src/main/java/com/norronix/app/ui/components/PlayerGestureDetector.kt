/*
 * Wraps content in a full-size box that turns vertical drags into brightness changes on the left
 * half and volume changes on the right half, and double taps into a callback. onSizeChanged stores
 * the measured size, and the drag handler uses it to split the width and scale each delta.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

@Composable
fun PlayerGestureDetector(
    onVolumeChange: (Float) -> Unit,
    onBrightnessChange: (Float) -> Unit,
    onDoubleTap: () -> Unit,
    content: @Composable () -> Unit
) {
    // The drag lambda reads this state at each event, so it sees new sizes even though
    // pointerInput(Unit) never restarts.
    var size by remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { }
                ) { change, dragAmount ->
                    val xPos = change.position.x
                    // On normalise le delta y par la hauteur : glisser vers le haut donne une valeur positive
                    val delta = -dragAmount.y / size.height
                    
                    // With width 1080 and height 1920, a touch at x=300 is left of 540, so
                    // dragging up 96 px sends 0.05 to brightness.
                    if (xPos < size.width / 2) {
                        // Each call passes only this event's increment, not a running total.
                        onBrightnessChange(delta)
                    } else {
                        onVolumeChange(delta)
                    }
                }
            }
            .pointerInput(Unit) {
                // A second pointerInput lets tap detection run alongside drag detection.
                detectTapGestures(
                    onDoubleTap = { onDoubleTap() }
                )
            }
            .onSizeChanged {
                size = it
            },
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
