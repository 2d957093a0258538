package com.norronix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun importDocument(
    context: Context,
    uri: Uri,
    selectedTab: MutableState<Int>,
    url: MutableState<String>,
    name: MutableState<String>,
    importError: MutableState<String?>,
) {
    // Reading and copying run on IO; state is updated after returning to the caller's context.
    withContext(Dispatchers.IO) { readDocument(context, uri, selectedTab) }
        .onSuccess { (fileName, importedUri) ->
            setUrl(url, importedUri)
            // A name the user already entered is kept.
            if (getName(name).isBlank()) {
                // For example, "news.m3u" becomes "news".
                val fallbackName = fileName.substringBeforeLast('.').ifBlank { "Imported Source" }
                setName(name, fallbackName)
            }
            setImportError(importError, null)
        }
        .onFailure { error ->
            setImportError(importError, error.message ?: "The document could not be imported.")
        }
}
