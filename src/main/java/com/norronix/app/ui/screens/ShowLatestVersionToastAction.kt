/*
 * Shows a short toast saying the app is current; no version check happens here, the text is fixed.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.widget.Toast

internal class ShowLatestVersionToastAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            context,
            "You are using the latest version",
            Toast.LENGTH_SHORT
        ).show()
    }
}
