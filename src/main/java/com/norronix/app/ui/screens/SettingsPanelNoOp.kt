/*
 * A shared callback that does nothing, for callers that need a settings action.
 */
package com.norronix.app.ui.screens

object SettingsPanelNoOp : () -> Unit {
        override fun invoke() {}
}
