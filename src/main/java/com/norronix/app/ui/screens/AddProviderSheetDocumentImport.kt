/*
 * Runs readDocument on the IO dispatcher and applies its Result to the sheet state. On success,
 * url gets the local copy's URI and an empty name field is filled from the file name. On failure,
 * importError shows the message.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importDocument(
    context: Context,
    uri: Uri,
    selectedTab: MutableState<Int>,
    url: MutableState<String>,
    name: MutableState<String>,
    importError: MutableState<String?>,
) {
    withContext(Dispatchers.IO) { readDocument(context, uri, selectedTab) }
        .onSuccess { (fileName, importedUri) ->
            url.value = importedUri
            if (name.value.isBlank()) {
                // For example, "my.list.m3u" gives "my.list", while ".m3u" strips to nothing and
                // so falls back to "Imported Source".
                val fallbackName = fileName.substringBeforeLast('.').ifBlank { "Imported Source" }
                name.value = fallbackName
            }
            // Clears any error left over from an earlier failed import.
            importError.value = null
        }
        .onFailure { error ->
            importError.value = error.message ?: "The document could not be imported."
        }
}
