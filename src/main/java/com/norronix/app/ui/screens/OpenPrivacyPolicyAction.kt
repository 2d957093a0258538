/*
 * Opens the privacy policy page through a view intent, so the system picks the app that displays
 * it.
 */
package com.norronix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenPrivacyPolicyAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.streamapp.example/privacy"))
        context.startActivity(intent)
    }
}
