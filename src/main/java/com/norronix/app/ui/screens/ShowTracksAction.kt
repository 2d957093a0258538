/*
 * A callback that opens the track panel by setting the shared flag to true.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

private class ShowTracksAction(private val showingTracks: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showingTracks.value = true
    }
}
