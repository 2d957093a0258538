/*
 * Formats an integer as label text through plain toString.
 */
package com.norronix.app.ui.screens

/**
 * Plain decimal text with no grouping, so 12000 gives "12000".
 */
internal object EpgCardTotalChannelsLabel : (Int) -> String {
    override fun invoke(it: Int) = it.toString()
}
