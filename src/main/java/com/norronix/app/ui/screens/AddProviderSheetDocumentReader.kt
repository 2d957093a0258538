/*
 * Copies a picked document into private app storage. It returns the display name together with a
 * file URI string for the copy, and any exception becomes a failed Result. Tab 1 uses playlist
 * defaults (m3u); any other tab uses guide defaults (xml).
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal fun readDocument(context: Context, uri: Uri, selectedTab: MutableState<Int>): Result<Pair<String, String>> = runCatching {
    val resolver = context.contentResolver
    // The default name is used when the query returns no cursor, no row or a null name.
    val fileName = resolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: if (selectedTab.value == 1) "playlist.m3u" else "guide.xml"
    // Only ASCII letters and digits are kept, so "guide.x-ml" gives "xml". A name without a dot,
    // or one that strips to nothing, takes the tab default.
    val extension = fileName
        .substringAfterLast('.', if (selectedTab.value == 1) "m3u" else "xml")
        .replace(Regex("[^A-Za-z0-9]"), "")
        .ifBlank { if (selectedTab.value == 1) "m3u" else "xml" }
    // Store the selected document as a private app-local resource.
    val importedSourceDir = File(context.filesDir, "imported_sources")
    importedSourceDir.mkdirs()
    // A random UUID name stops repeated imports of the same file from overwriting each other.
    val localFile = File(importedSourceDir, "${UUID.randomUUID()}.$extension")
    resolver.openInputStream(uri)?.use { input ->
        FileOutputStream(localFile).use { output -> input.copyTo(output) }
    } ?: throw IllegalArgumentException("The selected document could not be opened.")
    // A zero-byte copy is deleted before failing, so no empty file stays in storage.
    if (localFile.length() <= 0L) {
        localFile.delete()
        throw IllegalArgumentException("The selected document is empty.")
    }
    fileName to localFile.toURI().toString()
}
