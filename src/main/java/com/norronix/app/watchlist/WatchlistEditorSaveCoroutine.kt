/*
 * Saves the editor's result. A new entry is added with its cleaned preferred language, while an
 * existing entry only has its language updated by id, and then the editor is dismissed. busy
 * brackets the whole attempt, and a failure becomes the error text.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal class WatchlistEditorSaveCoroutine(
    private val isNew: Boolean,
    private val store: WatchlistStore,
    private val entry: WatchlistEntry,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val language: MutableState<String>,
    private val error: MutableState<String?>,
) {
        suspend fun save() {
                busy.value = true
                try {
                    if (isNew) {
                        store.add(entry.copy(preferredLanguage = WatchlistEntry.cleanLanguage(language.value)))
                    } else {
                        store.setLanguage(entry.id, language.value)
                    }
                    onDismiss()
                } catch (exception: Exception) {
                    // A null exception message falls back to fixed text, so a failure never leaves
                    // error null.
                    error.value = exception.message ?: "Unable to save title."
                } finally {
                    busy.value = false
                }
            }
}
