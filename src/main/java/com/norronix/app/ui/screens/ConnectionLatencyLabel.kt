/*
 * Appends the millisecond unit to a latency value, so 120 becomes "120 ms".
 */
package com.norronix.app.ui.screens

internal object ConnectionLatencyLabel : (Long) -> String {
    override fun invoke(it: Long) = "$it ms"
}
