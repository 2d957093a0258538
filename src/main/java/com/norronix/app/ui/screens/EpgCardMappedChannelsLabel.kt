/*
 * Formats an integer as label text through plain toString conversion.
 */
package com.norronix.app.ui.screens

/**
 * Plain decimal text; a negative value keeps its minus sign, so -5 gives "-5".
 */
internal object EpgCardMappedChannelsLabel : (Int) -> String {
    override fun invoke(it: Int) = it.toString()
}
