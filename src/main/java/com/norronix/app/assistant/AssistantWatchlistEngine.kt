/*
 * Runs a two-step flow for adding titles to the watchlist through the assistant. `search` returns
 * paged candidates from a catalog snapshot. `prepare` stores a pending request and returns a
 * random confirmation token. `confirm` finds that request by the token's SHA-256 hash and the
 * caller, then adds the entry to the store or records a cancellation. Pending requests live in one
 * JSON file written through `AtomicFile`, and `prepare` and `confirm` share a mutex on the IO
 * dispatcher so each read-modify-write of that file runs alone. A token works only for ten
 * minutes, for the same caller, and while the account scope and catalog revision still match.
 */
package com.norronix.app.assistant

import android.content.Context
import android.util.AtomicFile
import com.norronix.app.watchlist.WatchlistEntry
import com.norronix.app.watchlist.WatchlistLanguageEvidence
import com.norronix.app.watchlist.WatchlistStore
import com.norronix.app.watchlist.WatchlistTitleResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/** Stateful confirmation flow for assistant watchlist additions. */
class AssistantWatchlistEngine(
    private val catalog: AssistantWatchlistCatalog,
    private val store: WatchlistStore,
    private val file: File,
    private val now: () -> Long = System::currentTimeMillis
) {
    /**
     * Only `prepare` and `confirm` lock this, since they are the only methods that read and
     * rewrite the request file; `search` never touches the file.
     */
    private val mutex = Mutex()

    suspend fun search(title: String, offset: Int = 0): JSONObject {
        require(title.length <= 1_000 && offset >= 0)
        val snapshot = catalog.snapshot()
        val resolution = snapshot.resolver.resolve(title)
        // Pages are fixed at 20 items. With 45 candidates and offset 20, items 20 to 39 are
        // returned and `nextOffset` is 40. With offset 40, only 5 items come back and 60 is not
        // below 45, so `nextOffset` is null.
        val page = resolution.candidates.drop(offset).take(20)
        return JSONObject()
            .put("status", resolution.status.name.lowercase())
            .put("catalogRevision", snapshot.revision)
            .put("total", resolution.candidates.size)
            .put("nextOffset", (offset + 20).takeIf { it < resolution.candidates.size } ?: JSONObject.NULL)
            .put("preferredLanguage", resolution.query.preferredLanguage ?: JSONObject.NULL)
            .put("candidates", JSONArray(page.map { candidate -> JSONObject()
                .put("id", candidate.id)
                .put("title", candidate.entry.title)
                .put("year", candidate.entry.year ?: JSONObject.NULL)
                .put("kind", candidate.entry.kind)
                .put("description", candidate.summary?.take(2_000) ?: JSONObject.NULL)
                .put("languages", JSONArray(candidate.languages.map { language ->
                    JSONObject()
                        .put("name", language.name)
                        .put("evidence", if (language.evidence == WatchlistLanguageEvidence.PROVIDER_LABEL) "providerLabel" else "verified")
                }))
            }))
    }

    suspend fun prepare(
        caller: String,
        revision: String,
        candidateID: String,
        preferredLanguage: String?
    ): JSONObject = withContext(Dispatchers.IO) { mutex.withLock {
        require(preferredLanguage == null || preferredLanguage.length <= 120)
        val snapshot = catalog.snapshot()
        // The revision must equal the one `search` reported, so `candidateID` refers to the same
        // candidate list the user was shown.
        require(snapshot.revision == revision) { "Your provider results changed. Search again." }
        val candidate = snapshot.resolver.candidates.firstOrNull { it.id == candidateID }
            ?: throw IllegalStateException("That title is no longer available. Search again.")
        val language = WatchlistEntry.cleanLanguage(preferredLanguage)?.let { WatchlistTitleResolver.languageName(it) }
        // Two UUID strings joined give a 72-character token, which fits the 1 to 200 length check
        // in `confirm`.
        val token = UUID.randomUUID().toString() + UUID.randomUUID()
        // Expired records are dropped here and in `confirm`, so every write also removes stale
        // entries from the file.
        val records = read().filter { it.getLong("expiresAt") >= now() }.toMutableList()
        // Each caller may hold at most 100 unexpired requests; the 101st is rejected before
        // anything is written.
        if (records.count { it.getString("caller") == caller } >= 100) {
            throw IllegalArgumentException("Too many unfinished requests. Try again later.")
        }
        // Only the token's hash is persisted.
        records.add(JSONObject()
            .put("hash", hash(token))
            .put("caller", caller)
            .put("revision", revision)
            .put("candidateID", candidateID)
            .put("language", language ?: JSONObject.NULL)
            .put("account", store.accountScope() ?: JSONObject.NULL)
            .put("expiresAt", now() + 10 * 60_000))
        // The record is saved before the token is returned, so a `confirm` call made right after
        // this one can find it.
        write(records)
        JSONObject()
            .put("status", "confirmation_required")
            .put("confirmationToken", token)
            .put("title", candidate.entry.title)
            .put("year", candidate.entry.year ?: JSONObject.NULL)
            .put("kind", candidate.entry.kind)
            .put("preferredLanguage", language ?: JSONObject.NULL)
            .put("prompt", "Add ${candidate.label}${language?.let { " with $it as your preferred audio language" } ?: " with no language preference"} to your NorroNix watchlist?")
    } }

    suspend fun confirm(caller: String, token: String, confirmed: Boolean): JSONObject =
        withContext(Dispatchers.IO) { mutex.withLock {
            require(token.length in 1..200)
            val records = read().filter { it.getLong("expiresAt") >= now() }.toMutableList()
            val hashed = hash(token)
            // A token issued to one caller cannot be redeemed by another, because both the hash
            // and the caller must match.
            val record = records.firstOrNull { it.getString("hash") == hashed && it.getString("caller") == caller }
                ?: throw IllegalStateException("This confirmation expired or belongs to another caller. Search again.")
            val account = record.nullable("account")
            // The account scope stored at prepare time must still be current; null matches null,
            // so a request made while signed out stays valid only while still signed out.
            require(account == store.accountScope()) { "Your watchlist account changed. Search again." }
            // A request that already has a result returns that stored result, so repeating a
            // confirm never adds the title twice.
            if (record.has("result")) return@withLock record.getJSONObject("result")
            // The cancellation is stored as the result, so a later call with `confirmed` true on
            // the same token returns "canceled" instead of adding.
            if (!confirmed) {
                val result = JSONObject().put("status", "canceled").put("message", "Canceled. Nothing was added.")
                record.put("result", result)
                write(records)
                return@withLock result
            }
            val snapshot = catalog.snapshot()
            // The catalog is checked again because it may have changed during the ten minutes
            // between prepare and confirm.
            require(snapshot.revision == record.getString("revision")) { "Your provider results changed. Search again." }
            val candidate = snapshot.resolver.candidates.firstOrNull { it.id == record.getString("candidateID") }
                ?: throw IllegalStateException("That title is no longer in your provider catalog.")
            // If the calling coroutine was cancelled, this throws before the store is modified.
            ensureActive()
            val entry = candidate.entry.copy(
                preferredLanguage = record.nullable("language"),
                addedAt = now()
            )
            // A false outcome is reported as "already_saved", and the stored entry is not replaced
            // with this one.
            val added = store.addWithOutcome(entry, account, requestCloudSync = true)
            val result = JSONObject()
                .put("status", if (added) "added" else "already_saved")
                .put("id", candidate.id)
                .put("message", if (added) "Added ${candidate.label} to your NorroNix watchlist." else "${candidate.label} is already in your NorroNix watchlist. Its language preference is unchanged.")
                .put("cloudSync", "queued")
            record.put("result", result)
            write(records)
            result
        } }

    private fun JSONObject.nullable(key: String): String? = if (isNull(key)) null else getString(key)
    /**
     * Each byte is masked to 0 to 255 and printed as two lowercase hex digits, giving a
     * 64-character string that can be compared with stored hashes.
     */
    private fun hash(token: String): String = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun read(): List<JSONObject> {
        // The `.bak` file is checked as well because `AtomicFile` can leave only a backup after an
        // interrupted write, and `openRead` restores from it.
        if (!file.exists() && !File("${file.path}.bak").exists()) return emptyList()
        val root = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
        // Any file version other than 1 makes this throw, which fails the calling `prepare` or
        // `confirm`.
        require(root.getInt("version") == 1)
        val array = root.getJSONArray("requests")
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
    private fun write(records: List<JSONObject>) {
        // `mkdirs` creates the `NorroNix` folder under `filesDir` on first use.
        file.parentFile!!.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(JSONObject()
                .put("version", 1)
                .put("requests", JSONArray(records))
                .toString()
                .toByteArray())
            atomic.finishWrite(output)
        } catch (error: Exception) {
            // `failWrite` discards the partial write and keeps the previous file; the error is
            // rethrown so the caller sees the failure.
            atomic.failWrite(output)
            throw error
        }
    }

    companion object {
        @Volatile private var instance: AssistantWatchlistEngine? = null
        fun get(context: Context): AssistantWatchlistEngine = instance ?: synchronized(this) {
            instance ?: AssistantWatchlistEngine(
                AssistantWatchlistCatalog.get(context),
                WatchlistStore.get(context),
                File(context.applicationContext.filesDir, "NorroNix/assistant-confirmations-v1.json")
            ).also { instance = it }
        }
    }
}
