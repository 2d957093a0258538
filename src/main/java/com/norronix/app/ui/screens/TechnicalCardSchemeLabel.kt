/*
 * Maps the secure flag to a scheme name: true gives "HTTPS", false gives "HTTP".
 */
package com.norronix.app.ui.screens

internal object TechnicalCardSchemeLabel : (Boolean) -> String {
    override fun invoke(it: Boolean) = it.takeIf { secure -> secure }
        ?.let { "HTTPS" } ?: "HTTP"
}
