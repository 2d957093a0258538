/*
 * Passes the Long timestamp unchanged to formatTimestamp and returns its text.
 */
package com.norronix.app.ui.screens

internal object EpgCardTimestampLabel : (Long) -> String {
    override fun invoke(it: Long) = formatTimestamp(it)
}
