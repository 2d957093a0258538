/*
 * Callback that opens the top menu by setting the shared visibility flag to true.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AkiMobileMovieDetailsShowMenu(
    private val showTopMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showTopMenu.value = true
    }
}
