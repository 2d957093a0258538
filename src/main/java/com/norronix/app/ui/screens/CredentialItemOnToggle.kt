/*
 * A toggle callback that accepts the checked state and ignores it.
 */
package com.norronix.app.ui.screens

internal object CredentialItemOnToggle : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        Unit
    }
}
