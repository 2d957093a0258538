/*
 * Maps remote-control D-pad, Enter and Back presses onto caller-supplied callbacks, reacting only
 * on key-down so one press fires its callback once and not again on release.
 */
package com.norronix.app.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

fun Modifier.dPadHandler(
    onCenter: () -> Unit = {},
    onUp: () -> Unit = {},
    onDown: () -> Unit = {},
    onLeft: () -> Unit = {},
    onRight: () -> Unit = {},
    onBack: () -> Unit = {}
): Modifier = this.onKeyEvent { event ->
    if (event.type == KeyEventType.KeyDown) {
        // Returning true consumes the event so it stops propagating. Unmatched keys and key-up
        // events return false, so they pass on to other handlers.
        when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> { onUp(); true }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { onDown(); true }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { onLeft(); true }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { onRight(); true }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> { onCenter(); true }
            android.view.KeyEvent.KEYCODE_BACK -> { onBack(); true }
            else -> false
        }
    } else false
}
