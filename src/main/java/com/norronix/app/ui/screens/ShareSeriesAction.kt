/*
 * Shares the series name as plain text through the system chooser, then hides the top menu.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.norronix.app.models.Series

class ShareSeriesAction(
    private val series: Series,
    private val context: Context,
    private val showTopMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val shareText = "Checking out ${series.name} on NorroNix"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        context.startActivity(Intent.createChooser(intent, "Share Series"))
        // The menu closes only after startActivity returns; if that call throws, the flag stays
        // true.
        showTopMenu.value = false
    }
}
