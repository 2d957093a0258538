/*
 * Hands the Long timestamp to formatTimestamp and returns the resulting string unchanged.
 */
package com.norronix.app.ui.screens

internal object RefreshCardTimestampLabel : (Long) -> String {
    override fun invoke(it: Long) = formatTimestamp(it)
}
