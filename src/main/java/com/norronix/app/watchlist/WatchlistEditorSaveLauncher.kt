/*
 * Click handler that starts a save. Each invocation launches a fresh WatchlistEditorSaveCoroutine
 * in the given scope with the captured editor state, so the click returns at once while busy,
 * error and dismissal are updated from the coroutine.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WatchlistEditorSaveLauncher(
    private val scope: CoroutineScope,
    private val isNew: Boolean,
    private val store: WatchlistStore,
    private val entry: WatchlistEntry,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val language: MutableState<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
        override fun invoke() {
                scope.launch {
                    WatchlistEditorSaveCoroutine(isNew, store, entry, onDismiss, busy, language, error).save()
                }
            }
}
