/*
 * Provides a stable per-install device ID. The first call creates an "aki-" prefixed random UUID
 * and stores it in private shared preferences, and every later call returns the stored value.
 */
package com.norronix.app

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import java.util.UUID

object DeviceIdentityManager {
    private const val PREFS_NAME = "aki_identity"
    private const val KEY_DEVICE_ID = "device_id"

    fun getOrCreateDeviceID(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var deviceId = prefs.getString(KEY_DEVICE_ID, null)
        if (deviceId == null) {
            deviceId = "aki-${UUID.randomUUID()}"
            // The edit block uses the KTX default, which applies asynchronously. The ID is
            // returned before the disk write finishes.
            prefs.edit { putString(KEY_DEVICE_ID, deviceId) }
            Log.d("AkiIdentity", "Created new device ID: $deviceId")
        }
        return deviceId
    }
}
