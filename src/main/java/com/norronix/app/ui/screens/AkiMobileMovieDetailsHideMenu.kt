/*
 * Callback that closes the top menu by clearing its shared visibility flag.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AkiMobileMovieDetailsHideMenu(
    private val showTopMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showTopMenu.value = false
    }
}
