/*
 * Builds the provider's name, type, URL and credentials from the sheet's states and hands them to
 * onAdd.
 */
package com.norronix.app.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Submits the form; user and password are only passed on for the Xtream and Stalker tabs.
 */
internal class AddProviderSheetSubmit(
    private val onAdd: (String, String, String, String?, String?) -> Unit,
    private val nameState: MutableState<String>,
    private val urlState: MutableState<String>,
    private val selectedTab: MutableState<Int>,
    private val userState: MutableState<String>,
    private val passState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val name = nameState.value.ifBlank {
            try {
                Uri.parse(urlState.value).host?.removePrefix("www.") ?: "New Provider"
            } catch (e: Exception) { "New Provider" }
        }
        // Tabs 1 to 3 map to m3u, xmltv and stalker; 0 and any other index map to xtream.
        val type = when (selectedTab.value) {
            1 -> "m3u"
            2 -> "xmltv"
            3 -> "stalker"
            else -> "xtream"
        }
        // Only the URL is trimmed; name, user and password are passed on as typed.
        val url = urlState.value.trim()
        // On other tabs these become null even if text was entered earlier.
        val user = userState.value.takeIf { selectedTab.value == 0 || selectedTab.value == 3 }
        val pass = passState.value.takeIf { selectedTab.value == 0 || selectedTab.value == 3 }
        onAdd(name, type, url, user, pass)
    }
}
