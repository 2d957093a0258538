/*
 * Builds a three-line plain-text summary of the provider (name, endpoint, username hint) and hands
 * it to the system share chooser.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.content.Intent
import com.norronix.app.data.entities.ProviderEntity

internal class ShareProviderAction(
    private val provider: ProviderEntity,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        // Fields are appended in a fixed order with newline separators, giving one labelled line
        // per field.
        val shareText = buildString {
            append("NorroNix Provider: ")
            append(provider.name)
            append("\nURL: ")
            append(provider.endpoint)
            append("\nUser: ")
            append(provider.usernameHint)
        }
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareText)
            type = "text/plain"
        }
        // createChooser wraps the send intent, so the system shows an app picker each time.
        context.startActivity(Intent.createChooser(sendIntent, "Share Provider Info"))
    }
}
