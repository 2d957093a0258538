/*
 * Stores per-provider secrets in one private SharedPreferences file under two key prefixes,
 * password_ and stalker_, so the two kinds never overwrite each other.
 */
package com.norronix.app.security

import android.content.Context
import androidx.core.content.edit
import com.norronix.app.models.StalkerDeviceCredentials
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps provider passwords and Stalker device credentials in app-private preferences instead of
 * the provider row, keyed by provider id.
 */
class ProviderCredentialStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("aki_provider_credentials", Context.MODE_PRIVATE)

    /**
     * Null when nothing is stored for this provider.
     */
    fun load(providerID: String): String? = prefs.getString("password_$providerID", null)

    /** A null password clears the stored one. */
    fun save(providerID: String, password: String?) =
        prefs.edit { if (password == null) remove("password_$providerID") else putString("password_$providerID", password) }

    /**
     * Leaves the Stalker entry in place; deleteStalkerCredentials removes that one.
     */
    fun delete(providerID: String) = prefs.edit { remove("password_$providerID") }

    /**
     * Stored text that no longer decodes yields null instead of throwing.
     */
    fun loadStalkerCredentials(providerID: String): StalkerDeviceCredentials? =
        prefs.getString("stalker_$providerID", null)
            ?.let { runCatching { Json.decodeFromString<StalkerDeviceCredentials>(it) }.getOrNull() }

    /**
     * Stored as JSON text and replaced whole on every save.
     */
    fun saveStalkerCredentials(providerID: String, credentials: StalkerDeviceCredentials) =
        prefs.edit { putString("stalker_$providerID", Json.encodeToString(credentials)) }

    fun deleteStalkerCredentials(providerID: String) = prefs.edit { remove("stalker_$providerID") }
}
