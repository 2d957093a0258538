/*
 * Click handler for the import button. It clears the previous import error, then opens the
 * document picker with MIME types matching the selected tab: playlist types for tab 1, XML types
 * otherwise.
 */
package com.norronix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AddProviderSheetImportLambda(
    val importError: MutableState<String?>,
    val selectedTab: MutableState<Int>,
    val documentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        importError.value = null
        val mimeTypes = if (selectedTab.value == 1) {
            // The generic text/plain and application/octet-stream types keep files selectable when
            // they are reported under generic types.
            arrayOf("audio/x-mpegurl", "application/vnd.apple.mpegurl", "text/plain", "application/octet-stream")
        } else {
            arrayOf("application/xml", "text/xml", "text/plain", "application/octet-stream")
        }
        documentLauncher.launch(mimeTypes)
    }
}
