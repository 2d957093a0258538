/*
 * Tracks one playback session against a remote service and reports connection-usage notices
 * through onNotice. update() opens a lease and starts a loop that, every 25 seconds, posts a
 * heartbeat, queries usage and reports any changed message. When a failure is passed in, update()
 * instead runs a single usage query and reports an urgent limit notice. stop() bumps revision,
 * which makes running coroutines discard their results, then clears the lease and sends a final
 * "stopped" heartbeat. The fields job, lease, revision, lastNotice and playbackState are shared
 * between these calls and the launched coroutines.
 */
package com.norronix.app.networking

import android.content.Context
import com.norronix.app.DeviceIdentityManager
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.ConnectionUsageMessage
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PlaybackConnectionMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val platform: String,
    private val onNotice: (message: String, urgent: Boolean) -> Unit,
    private val counts: suspend (ProviderEntity) -> Pair<Int?, Int?>,
) {
    /**
     * Identifies one session: the key it posts under, a random id and a generation that is
     * persisted across runs.
     */
    private data class Lease(
        val provider: ProviderEntity,
        val fingerprint: String,
        val stream: String,
        val key: String,
        val id: String,
        val generation: Long,
    )

    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    private val device = DeviceIdentityManager.getOrCreateDeviceID(context)
    private var job: Job? = null
    private var lease: Lease? = null
    private var lastNotice: String? = null
    /**
     * Each coroutine captures this counter at launch and drops its result once stop() has changed
     * it, so a reply that arrives late is never reported.
     */
    private var revision = 0
    /**
     * The loop reads this on each pass, so later update() calls change the next heartbeat's state
     * without restarting the loop.
     */
    private var playbackState = "playing"

    fun update(provider: ProviderEntity?, stream: String?, state: String, licenseKey: String?, failure: String? = null) {
        // With no lease, this test is true for any non-null provider, so stop() also runs then and
        // cancels a pending failure query.
        if (provider?.id != lease?.provider?.id || stream != lease?.stream || licenseKey != lease?.key) stop()
        if (provider == null || stream == null) return stop()
        if (failure != null) {
            stop()
            val expected = revision
            job = scope.launch {
                val (active, maximum) = runCatching { counts(provider) }.getOrDefault(null to null)
                val explicit = ConnectionUsageMessage.isLimitError(failure)
                val status = licenseKey?.takeIf { it.isNotBlank() }?.let { runCatching { query(provider, it, active, maximum, explicit) }.getOrNull() }
                // For example, active 2 and maximum 2 gives true, while maximum 0 gives false
                // unless the failure itself was a limit error.
                val likelyReached = explicit || (active != null && maximum != null && maximum > 0 && active >= maximum)
                if (revision != expected) return@launch
                (status?.takeIf { it.limitReached }?.message(true) ?: if (likelyReached) ConnectionUsageMessage(true, active, maximum, emptyList(), null).message(true) else null)
                    ?.let { onNotice(it, true) }
            }
            return
        }
        if (state == "stopped") return stop()
        if (licenseKey.isNullOrBlank()) return stop()
        // Buffering alone never opens a session, but it does update the state of one that is
        // already open.
        if (lease == null && state == "buffering") return
        playbackState = state
        if (lease == null) {
            // The generation only ever grows, even if the clock goes backwards.
            val sessions = context.getSharedPreferences("aki_playback_sessions", Context.MODE_PRIVATE)
            // For example, a stored 1000 with a clock reading of 500 gives 1001.
            val generation = maxOf(System.currentTimeMillis(), sessions.getLong("generation", 0L) + 1L)
            // commit() writes synchronously, so the new generation is stored before the lease uses
            // it.
            sessions.edit().putLong("generation", generation).commit()
            lease = Lease(provider, fingerprint(provider), stream, licenseKey, UUID.randomUUID().toString(), generation)
        }
        // If the loop is already running, only playbackState has changed here.
        if (job?.isActive == true) return
        val active = lease ?: return
        val expected = revision
        job = scope.launch {
            // After stop() changes revision, the loop exits at this check even if cancellation has
            // not yet taken effect.
            while (isActive && revision == expected) {
                // Usage is still queried when the heartbeat itself fails.
                runCatching { heartbeat(active, playbackState) }
                val (connections, maximum) = runCatching { counts(provider) }.getOrDefault(null to null)
                val status = runCatching { query(provider, active.key, connections, maximum, false) }.getOrNull()
                if (revision != expected) return@launch
                // Repeated identical messages are suppressed; stop() resets lastNotice, so a new
                // session reports its first message again.
                status?.message()?.takeIf { it != lastNotice }?.let {
                    lastNotice = it
                    onNotice(it, false)
                }
                delay(25_000)
            }
        }
    }

    fun stop() {
        revision++
        job?.cancel()
        job = null
        lastNotice = null
        // The heartbeat runs in its own scope, not in scope, so cancelling scope does not cancel
        // it; it captures the lease before that field is cleared.
        lease?.also { CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { heartbeat(it, "stopped") } } }
        lease = null
    }

    private fun fingerprint(provider: ProviderEntity) =
        CloudContentIdentity.provider(provider.sourceKind, provider.endpoint, provider.username ?: provider.usernameHint)

    private suspend fun heartbeat(value: Lease, state: String) {
        post("sessions", value.key, JSONObject()
            .put("provider_id", value.fingerprint)
            .put("session_id", value.id)
            .put("generation", value.generation)
            .put("platform", platform)
            .put("state", state))
    }

    private suspend fun query(
        provider: ProviderEntity,
        key: String,
        active: Int?,
        maximum: Int?,
        explicit: Boolean,
    ): ConnectionUsageMessage {
        val response = post("usage", key, JSONObject()
            .put("provider_id", fingerprint(provider))
            .put("active_connections", active ?: JSONObject.NULL)
            .put("max_connections", maximum ?: JSONObject.NULL)
            .put("explicit_limit_error", explicit))
        val devices = response.optJSONArray("known_devices")
        return ConnectionUsageMessage(
            limitReached = response.optBoolean("limit_reached"),
            active = active,
            maximum = maximum?.takeIf { it > 0 },
            devices = devices?.let { array -> List(array.length()) { array.getJSONObject(it).getString("name") } }.orEmpty(),
            unknown = if (response.isNull("unidentified_connections")) null else response.optInt("unidentified_connections"),
            currentDeviceActive = response.optBoolean("current_device_active"),
        )
    }

    private suspend fun post(route: String, key: String, body: JSONObject) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${apiBaseURL()}/v1/playback/$route/$device")
            .header("X-Aki-License-Key", key)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A non-success status throws IllegalStateException, and an empty body fails JSON parsing;
        // every caller wraps these calls in runCatching.
        client.newCall(request).execute().use { check(it.isSuccessful) { "Connection status unavailable" }; JSONObject(it.body?.string().orEmpty()) }
    }
}
