/*
 * String callback that discards its argument and does nothing.
 */
package com.norronix.app.ui.components

internal class ConnectionStatusModalStringIgnorer : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
