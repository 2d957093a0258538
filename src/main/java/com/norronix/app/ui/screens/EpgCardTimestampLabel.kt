package com.norronix.app.ui.screens

/**
 * Passes the Long to formatTimestamp unchanged.
 */
private object EpgCardTimestampLabel : (Long) -> String {
    override fun invoke(it: Long) = formatTimestamp(it)
}
