/*
 * Refreshes the EPG in the background as a WorkManager coroutine worker, for each stored provider
 * whose source kind is xtream or xmltv. It then deletes expired programme entries and records the
 * outcome in the settings. It builds its own repository from the database DAOs and the credential
 * store, and reads providers and settings once each via firstOrNull. It returns success early when
 * there are no providers, when auto-update is off, or when the last success is still inside the
 * interval. Any provider failure or exception returns retry.
 */
package com.norronix.app.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.norronix.app.data.AkiDatabase
import com.norronix.app.data.DataRepository
import com.norronix.app.security.ProviderCredentialStore
import kotlinx.coroutines.flow.firstOrNull
import java.util.concurrent.TimeUnit

class MobileEpgSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            Log.i("MobileEpgSyncWorker", "Starting background EPG sync")
            val db = AkiDatabase.getDatabase(applicationContext)
            val repository = DataRepository(
                db.akiDao(),
                db.providerRefreshEventDao(),
                ProviderCredentialStore(applicationContext)
            )

            val providers = repository.getProviders().firstOrNull().orEmpty()
            if (providers.isEmpty()) {
                Log.i("MobileEpgSyncWorker", "No active providers, nothing to sync")
                return Result.success()
            }

            val settings = repository.getSettings().firstOrNull()
            // When settings are missing, the interval defaults to one day; a stored value of zero
            // disables automatic updates.
            val intervalDays = settings?.epgAutoUpdateIntervalDays ?: 1
            if (intervalDays == 0) {
                Log.i("MobileEpgSyncWorker", "Automatic EPG updates are disabled")
                return Result.success()
            }

            val now = System.currentTimeMillis()
            val intervalMillis = TimeUnit.DAYS.toMillis(intervalDays.toLong())
            val lastUpdatedAt = settings?.epgLastUpdatedAt
            // Only the last successful update is checked against the window: with a 1-day interval
            // and a success 20 hours ago, the run is skipped. Failed runs never set
            // epgLastUpdatedAt, so they do not hold back a retry.
            if (lastUpdatedAt != null && now - lastUpdatedAt < intervalMillis) {
                Log.i("MobileEpgSyncWorker", "EPG cache is within the configured $intervalDays-day refresh window")
                return Result.success()
            }

            var totalUpdated = 0
            var providerFailures = 0
            providers.forEach { provider ->
                val kind = provider.sourceKind.lowercase()
                // The kind is lowercased first, so "XMLTV" also matches; other kinds count as
                // neither updated nor failed.
                if (setOf("xtream", "xmltv").contains(kind)) {
                    Log.i("MobileEpgSyncWorker", "Refreshing EPG provider=${provider.id} name=${provider.name}")
                    val updated = repository.refreshEPG(provider)
                    // A negative result from refreshEPG counts as a failed provider, and any other
                    // value is added as a programme count.
                    if (updated < 0) providerFailures++ else totalUpdated += updated
                } else {
                    Log.i("MobileEpgSyncWorker", "Skipping unsupported background EPG provider=${provider.id} kind=${provider.sourceKind}")
                }
            }

            // The expiry cutoff is passed in seconds, unlike now, which is in milliseconds.
            val currentTime = System.currentTimeMillis() / 1000
            db.akiDao().clearExpiredEPG(currentTime)

            // Nothing is saved when settings are null; a full success clears the failure fields.
            settings?.let {
                repository.updateSettings(
                    if (providerFailures > 0) {
                        it.copy(
                            epgLastFailureAt = now,
                            epgLastFailureMessage = "$providerFailures provider refresh(es) failed"
                        )
                    } else {
                        it.copy(
                            epgLastUpdatedAt = now,
                            epgLastFailureAt = null,
                            epgLastFailureMessage = null
                        )
                    }
                )
            }

            // The retry is returned only after the expired-entry cleanup and the settings update
            // have run.
            if (providerFailures > 0) {
                Log.w("MobileEpgSyncWorker", "Background EPG sync incomplete programs=$totalUpdated failed_providers=$providerFailures; scheduling retry")
                return Result.retry()
            }

            Log.i("MobileEpgSyncWorker", "Background EPG sync completed programs=$totalUpdated")

            Result.success()
        } catch (e: Exception) {
            // Any exception, including one from the database or repository, leads to a retry
            // without updating the settings.
            Log.e("MobileEpgSyncWorker", "Background EPG sync failed", e)
            Result.retry()
        }
    }
}
