/*
 * Builds the Save button's label as a RowScope lambda that reads busy on each composition, showing
 * "Saving…" while a save runs.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun watchlistEditorSaveLabel(
    busy: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
                Text(if (busy.value) "Saving…" else "Save")
            }
