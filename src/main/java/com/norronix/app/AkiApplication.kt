/*
 * Sets up process-wide services when the app starts. onCreate configures the purchases SDK using
 * the persisted device ID, then registers a network-bound periodic EPG sync through WorkManager.
 * The class also serves as WorkManager's configuration provider. scheduleBackgroundRefresh can be
 * called again later to reschedule the sync, and it records the interval it was last given.
 */
package com.norronix.app

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.norronix.app.workers.MobileEpgSyncWorker
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import java.util.concurrent.TimeUnit

class AkiApplication : Application(), Configuration.Provider {

    // WorkManager initialises itself on first use from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        initRevenueCat()
        // This runs on every process start. Because the unique work uses the UPDATE policy,
        // repeated calls keep a single periodic job and replace its request rather than adding
        // another.
        scheduleBackgroundRefresh(30)
    }

    private fun initRevenueCat() {
        val apiKey = "REVENUECAT_API_KEY_PLACEHOLDER"
        // A blank key, or a key that equals the bare marker string, returns early. In that case
        // Purchases is never configured in this process.
        if (apiKey.isBlank() || apiKey == "PLACEHOLDER") {
            Log.w("AkiApp", "RevenueCat API key not configured. Skipping RC initialization.")
            return
        }

        // The purchase identity is tied to the ID that DeviceIdentityManager keeps in shared
        // preferences, so later launches reuse the same app user ID.
        val deviceId = DeviceIdentityManager.getOrCreateDeviceID(this)

        // The log level is set before configure, so the SDK's own startup logging is already
        // limited to errors.
        Purchases.logLevel = LogLevel.ERROR
        Purchases.configure(
            PurchasesConfiguration.Builder(this, apiKey)
                .appUserID(deviceId)
                .build()
        )
        Log.d("AkiApp", "RevenueCat initialized for device: $deviceId")
    }

    /** The interval that this process last scheduled the background refresh with. */
    var scheduledRefreshIntervalMinutes: Int? = null
        private set

    fun scheduleBackgroundRefresh(refreshIntervalMinutes: Int) {
        // The stored value is the requested one, before coercion. A call with 10 stores 10, even
        // though the job runs every 15 minutes.
        scheduledRefreshIntervalMinutes = refreshIntervalMinutes
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // WorkManager does not allow periodic intervals below 15 minutes
        val request = PeriodicWorkRequestBuilder<MobileEpgSyncWorker>(
            refreshIntervalMinutes.coerceAtLeast(15).toLong(),
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .build()
        // The fixed unique name identifies the job across calls. The CONNECTED constraint means a
        // run is deferred until a network is available.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "MobileEpgSyncWorker",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
        // The log shows the effective interval, so a request of 10 is logged as 15.
        Log.i("AkiBackgroundRefresh", "scheduled interval_minutes=${refreshIntervalMinutes.coerceAtLeast(15)}")
    }
}
