/*
 * Callback that does nothing; being private, it is usable only within this file.
 */
package com.norronix.app.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
