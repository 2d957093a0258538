/*
 * A shared toggle callback that ignores the Boolean it receives.
 */
package com.norronix.app.ui.screens

object ToggleRowNoOp : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {}
}
