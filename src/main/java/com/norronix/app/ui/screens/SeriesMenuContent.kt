/*
 * Supplies the two entries of the series top menu. Share sends the series name out and then closes
 * the menu. Close only clears the shared flag, and both actions write to the same MutableState.
 */
package com.norronix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norronix.app.models.Series

class SeriesMenuContent(
    private val series: Series,
    private val context: Context,
    private val showTopMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A new share action is built on every recomposition, while the Close action is
        // remembered.
        DropdownMenuItem(
            text = { Text("Share") },
            onClick = ShareSeriesAction(series, context, showTopMenu),
            leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) }
        )
        DropdownMenuItem(
            text = { Text("Close") },
            onClick = remember { DismissTopMenuAction(showTopMenu) },
            leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) }
        )
    }
}
