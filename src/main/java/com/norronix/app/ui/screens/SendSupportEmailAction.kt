/*
 * Starts an email to support with the app version in the subject, and does nothing if no app
 * accepts it.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class SendSupportEmailAction(
    private val context: Context,
    private val versionName: String
) : () -> Unit {
    override fun invoke() {
        // SENDTO with a mailto address offers the message only to apps that handle email.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@streamapp.example")
            putExtra(Intent.EXTRA_SUBJECT, "StreamApp Support Request (v$versionName)")
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Ignored when the intent can't be started
        }
    }
}
