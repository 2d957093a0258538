/*
 * Formats to one decimal place in the default locale, so 42.0 gives "42.0%".
 */
package com.norronix.app.ui.screens

internal object EpgCardPercentLabel : (Double) -> String {
    override fun invoke(it: Double) = "${String.format("%.1f", it)}%"
}
