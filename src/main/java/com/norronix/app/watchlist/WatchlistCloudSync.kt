/*
 * Keeps a local watchlist store in step with a server account and publishes a title catalog to
 * that account. configure chooses the account and points the store at its key hash, and every
 * store change calls requestSync, which launches sync on a background IO scope. sync holds the
 * mutex while it uploads pending operations until none remain, then republishes the catalog in
 * pages when needed. publishCatalog encodes titles without the lock, keeps only the newest call's
 * result, then runs sync. Failures are reported through syncMessage instead of being thrown.
 */
package com.norronix.app.watchlist

import com.norronix.app.networking.apiBaseURL
import android.content.Context
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class WatchlistCloudSync private constructor(context: Context) {

    /**
     * The hash is the lowercase hex SHA-256 of the key, and it is what the store receives as the
     * account identifier.
     */
    private data class Account(val device: String, val key: String, val enabled: Boolean) {
        val hash: String
            get() = MessageDigest.getInstance("SHA-256")
                .digest(key.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private val store = WatchlistStore.get(context)
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS).build()
    /**
     * Volatile because it is written only under the mutex but may be read from other threads.
     */
    @Volatile private var account: Account? = null
    /**
     * Each publishCatalog call takes the next number, so a slower, older call can tell that it was
     * superseded and discard its encoding.
     */
    private val catalogGeneration = AtomicLong()
    private val message = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = message.asStateFlow()
    /**
     * The catalog fields below are read and written only while holding the mutex.
     */
    private var catalog: String? = null
    private var catalogTimestamp = 0L
    private var publishedCatalog: String? = null
    private var publishedAt = 0L

    init { store.setOnChange { requestSync() } }

    suspend fun configure(device: String, key: String?, enabled: Boolean, authoritative: Boolean = false) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The key is trimmed and uppercased, so " ab12 " becomes "AB12"; a null or blank key
            // yields a null account, meaning no linked account.
            val next = key?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }?.let { Account(device, it, enabled) }
            // Nothing changes when the account is the same, except that an authoritative null
            // still resets the store.
            if (next == account && (!authoritative || next != null)) return@withLock
            store.switchAccount(next?.hash)
            account = next
            // Forgetting the published catalog forces a full republish on the next sync for the
            // new account.
            publishedCatalog = null
        }
    }

    /**
     * Calls made close together queue on the mutex inside sync, so they run one after another.
     */
    fun requestSync() { scope.launch { sync() } }

    /**
     * Blocking call, so callers run it on Dispatchers.IO; a non-2xx status or an empty body
     * throws, and sync turns that into a message.
     */
    private fun post(path: String, json: JSONObject, captured: Account): JSONObject {
        val request = Request.Builder()
            .url(apiBaseURL() + "/v1/$path")
            .header("Authorization", "Bearer ${captured.key}")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Watchlist sync unavailable")
            return JSONObject(response.body?.string() ?: error("Missing watchlist response"))
        }
    }

    suspend fun sync(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // With no account or a disabled account, no request is sent and the result is false.
            val captured = account?.takeIf { it.enabled } ?: run {
                message.value = "Cloud watchlist sync requires an active linked NorroNix Pro license. Your titles remain saved locally."
                return@withLock false
            }
            runCatching {
                // Operations queued while a request was in flight are picked up by the next pass;
                // the loop ends only when the store reports no pending operations.
                while (true) {
                    val operations = store.pending(captured.hash)
                    val response = post("watchlist/sync/${captured.device}", JSONObject().put("operations", operations), captured)
                    val submitted = (0 until operations.length()).map { operations.getJSONObject(it).getString("operationID") }.toSet()
                    val acknowledged = response.getJSONArray("acknowledged")
                    val accepted = (0 until acknowledged.length()).map { acknowledged.getString(it) }.toSet()
                    // The server must acknowledge exactly the submitted operation IDs, otherwise
                    // nothing is accepted into the store.
                    if (submitted != accepted) error("Invalid acknowledgement")
                    store.accept(response, captured.hash)
                    if (store.pending(captured.hash).length() == 0) break
                }
                // Republish the catalog when it changed or at least once a day, in pages of 500 titles.
                catalog?.let { encoded ->
                    if (encoded != publishedCatalog || System.currentTimeMillis() - publishedAt > 24L * 60L * 60L * 1000L) {
                        val titles = JSONArray(encoded)
                        val revision = UUID.randomUUID().toString()
                        // The timestamp always increases, even if the clock stands still or goes
                        // back between publishes.
                        catalogTimestamp = maxOf(System.currentTimeMillis(), catalogTimestamp + 1)
                        val pageSize = 500
                        // Ceiling division: 1201 titles give (1201 + 499) / 500 = 3 pages; an
                        // empty catalog still sends one empty page.
                        val count = maxOf(1, (titles.length() + pageSize - 1) / pageSize)
                        repeat(count) { page ->
                            val response = post(
                                "watchlist/catalog/${captured.device}",
                                JSONObject()
                                    .put("revision", revision)
                                    .put("startedAt", catalogTimestamp)
                                    .put("page", page)
                                    .put("pageCount", count)
                                    .put("titles", JSONArray((page * pageSize until minOf((page + 1) * pageSize, titles.length())).map(titles::getJSONObject))),
                                captured,
                            )
                            // Only the last page's response is checked for committed.
                            if (page == count - 1 && !response.getBoolean("committed")) error("Catalog revision was superseded")
                        }
                        // Recorded only after every page succeeds, so a failure part-way causes a
                        // full re-upload on the next sync.
                        publishedCatalog = encoded
                        publishedAt = System.currentTimeMillis()
                    }
                }
                message.value = null
            }.onFailure {
                // runCatching catches every Throwable, so cancellation and Errors are rethrown and
                // only ordinary exceptions become the user message.
                if (it is CancellationException || it !is Exception) throw it
                message.value = "Cloud watchlist sync is unavailable. Your changes remain saved locally."
            }.isSuccess
        }
    }

    suspend fun publishCatalog(movies: List<Movie>, series: List<Series>) {
        val generation = catalogGeneration.incrementAndGet()
        val encoded = withContext(Dispatchers.Default) {
            val titles = movies.map(WatchlistCatalogTitle::from) + series.map(WatchlistCatalogTitle::from)
            // addedAt is zeroed so that it has no effect on the encoded string compared in sync;
            // summaries are cut to 2000 characters, and any evidence other than VERIFIED is sent
            // as "providerLabel".
            JSONArray(titles.map { title -> JSONObject()
                .put("entry", WatchlistStore.encode(title.entry.copy(addedAt = 0)))
                .put("summary", title.summary?.take(2000) ?: JSONObject.NULL)
                .put("languages", JSONArray(title.languages.map { JSONObject().put("name", it.name).put("evidence", if (it.evidence == WatchlistLanguageEvidence.VERIFIED) "verified" else "providerLabel") }))
            }).toString()
        }
        mutex.withLock {
            // A newer call has started, so this encoding is dropped and no sync is run.
            if (generation != catalogGeneration.get()) return
            catalog = encoded
        }
        // Called after the lock is released, because sync takes the same mutex, and a Mutex cannot
        // be re-entered.
        sync()
    }

    companion object {
        @Volatile private var instance: WatchlistCloudSync? = null
        /**
         * Double-checked locking creates one instance, which is built from the application context
         * rather than the caller's context.
         */
        fun get(context: Context): WatchlistCloudSync = instance ?: synchronized(this) {
            instance ?: WatchlistCloudSync(context.applicationContext).also { instance = it }
        }
    }
}
