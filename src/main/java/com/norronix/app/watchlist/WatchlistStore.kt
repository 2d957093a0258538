/*
 * Keeps the watchlist in one JSON file whose root holds "version", "account" and a "partitions"
 * object keyed by account hash or "local", each with "entries" and a "pending" queue of
 * operations. Each list change runs on Dispatchers.IO under one lock, re-reads the file, rewrites
 * it through AtomicFile and then publishes the new list to entries. The onChange listener runs
 * after the lock is released. pending and accept let a caller read an account's queued operations
 * and drop those a server response acknowledges, and get hands out one instance per process.
 */
package com.norronix.app.watchlist

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved titles, kept in filesDir/NorroNix/watchlist-v1.json and partitioned by the account hash
 * (no account = the local partition). While an account is set, every change is also queued as an
 * operation for WatchlistCloudSync.
 */
class WatchlistStore internal constructor(private val file: File) {
    /**
     * Guards every read-modify-write of the file and the account field, so concurrent changes
     * cannot overwrite each other's partition.
     */
    private val lock = Any()
    private val state = MutableStateFlow<List<WatchlistEntry>>(emptyList())
    val entries: StateFlow<List<WatchlistEntry>> = state.asStateFlow()
    /**
     * Mirrors the root's "account" as last loaded; only load assigns it.
     */
    @Volatile private var account: String? = null
    @Volatile private var onChange: () -> Unit = {}

    /**
     * Any read failure, such as a version mismatch, is swallowed here, leaving an empty list and
     * no account.
     */
    init { runCatching { synchronized(lock) { load() } } }

    fun setOnChange(listener: () -> Unit) { onChange = listener }

    fun accountScope(): String? = account

    suspend fun refresh() = withContext(Dispatchers.IO) { synchronized(lock) { load() } }

    /**
     * Persists the new account and then reloads, so account and entries move to the new partition
     * together.
     */
    suspend fun switchAccount(accountHash: String?) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val root = read()
            root.put("account", accountHash ?: JSONObject.NULL)
            write(root)
            load()
        }
    }

    /** Returns false, leaving the saved entry as it is, when the title is already saved. */
    suspend fun addWithOutcome(entry: WatchlistEntry, expectedAccount: String?, requestCloudSync: Boolean = false): Boolean {
        val added = withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Throws IllegalArgumentException if the account changed after the caller captured
                // it, so the entry cannot land in another account's partition.
                require(expectedAccount == account) { "Your watchlist account changed. Search again." }
                val list = partition(read()).entries()
                // A duplicate leaves the file untouched and queues no operation.
                if (list.any { it.matches(entry) }) false
                else { change(list + entry, upsert(entry)); true }
            }
        }
        // onChange runs only for a real addition the caller asked to sync, and outside the lock.
        if (added && requestCloudSync) onChange()
        return added
    }

    /** Saves the entry, replacing a saved entry of the same title. */
    suspend fun add(entry: WatchlistEntry) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val list = partition(read()).entries()
                val index = list.indexOfFirst { it.matches(entry) }
                // A match is replaced in place, keeping its position: [A, B] plus a new B' gives
                // [A, B'].
                change(if (index < 0) list + entry else list.toMutableList().also { it[index] = entry }, upsert(entry))
            }
        }
        onChange()
    }

    suspend fun setLanguage(id: String, language: String?) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val list = partition(read()).entries()
                val updated = list.map { if (it.id == id) it.copy(preferredLanguage = WatchlistEntry.cleanLanguage(language)) else it }
                // An unknown id rewrites the list unchanged and passes a null operation, so
                // nothing is queued.
                change(updated, updated.firstOrNull { it.id == id }?.let(::upsert))
            }
        }
        onChange()
    }

    suspend fun remove(id: String) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // The remove operation is queued even when no entry had this id, provided an
                // account is set.
                change(partition(read()).entries().filter { it.id != id }, operation("remove").put("id", id))
            }
        }
        onChange()
    }

    /** Operations of this account not yet acknowledged by the server, oldest first. */
    fun pending(accountHash: String): JSONArray = synchronized(lock) {
        // Parsing the string yields a separate array, so edits by the caller do not reach the
        // stored JSON.
        JSONArray(partition(read(), accountHash).optJSONArray("pending")?.toString() ?: "[]")
    }

    /** Drops the operations the server acknowledged. */
    fun accept(response: JSONObject, accountHash: String) {
        synchronized(lock) {
            // A response without "acknowledged" throws before anything is written.
            val acknowledged = response.getJSONArray("acknowledged").let { array -> (0 until array.length()).map(array::getString).toSet() }
            val root = read()
            val partition = partition(root, accountHash)
            val pending = partition.optJSONArray("pending") ?: JSONArray()
            // Keeps the unacknowledged operations in their original order.
            partition.put("pending", JSONArray((0 until pending.length()).map(pending::getJSONObject).filter { it.getString("operationID") !in acknowledged }))
            write(root)
        }
    }

    private fun upsert(entry: WatchlistEntry) = operation("upsert").put("entry", encode(entry))

    private fun operation(type: String) = JSONObject()
        .put("operationID", UUID.randomUUID().toString())
        .put("type", type)
        .put("at", System.currentTimeMillis())

    /** Writes the current partition's entries; the operation is queued only while an account is set. */
    private fun change(list: List<WatchlistEntry>, operation: JSONObject?) {
        val root = read()
        val partition = partition(root)
        partition.put("entries", JSONArray(list.map(::encode)))
        // The local partition therefore never accumulates pending operations.
        if (operation != null && account != null) {
            partition.put("pending", (partition.optJSONArray("pending") ?: JSONArray()).put(operation))
        }
        write(root)
        // The flow is updated only after a successful write, so it never shows an unsaved list.
        state.value = list
    }

    private fun load() {
        val root = read()
        account = if (root.isNull("account")) null else root.getString("account")
        state.value = partition(root).entries()
    }

    private fun partition(root: JSONObject, accountHash: String? = account): JSONObject {
        // Missing objects are created inside root, so a later write(root) persists them.
        val partitions = root.optJSONObject("partitions") ?: JSONObject().also { root.put("partitions", it) }
        val key = accountHash ?: "local"
        return partitions.optJSONObject(key) ?: JSONObject().also { partitions.put(key, it) }
    }

    private fun JSONObject.entries(): List<WatchlistEntry> {
        val array = optJSONArray("entries") ?: return emptyList()
        return (0 until array.length()).map { decode(array.getJSONObject(it)) }
    }

    private fun read(): JSONObject {
        // The backup counts too, because AtomicFile's openRead restores it when the main file is
        // missing.
        if (!file.exists() && !File("${file.path}.bak").exists()) return JSONObject().put("version", 1)
        val root = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
        // Any other version throws IllegalArgumentException instead of reading an unknown layout.
        require(root.getInt("version") == 1) { "This watchlist requires a newer NorroNix version." }
        return root
    }

    private fun write(root: JSONObject) {
        file.parentFile!!.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(root.toString().toByteArray())
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    companion object {
        @Volatile private var instance: WatchlistStore? = null

        /**
         * Checks instance again inside the lock, so racing callers still share one store.
         */
        fun get(context: Context): WatchlistStore = instance ?: synchronized(this) {
            instance ?: WatchlistStore(
                File(context.applicationContext.filesDir, "NorroNix/watchlist-v1.json")
            ).also { instance = it }
        }

        fun encode(entry: WatchlistEntry): JSONObject = JSONObject()
            .put("id", entry.id)
            .put("title", entry.title)
            .put("kind", entry.kind)
            .put("year", entry.year ?: JSONObject.NULL)
            .put("posterURL", entry.posterURL ?: JSONObject.NULL)
            .put("preferredLanguage", entry.preferredLanguage ?: JSONObject.NULL)
            .put("providerItemIDs", JSONArray(entry.providerItemIDs))
            .put("addedAt", entry.addedAt)
            .put("identityAliases", JSONArray(entry.identityAliases))
            .put("canonicalWorkID", entry.canonicalWorkID ?: JSONObject.NULL)

        /**
         * Every key must be present: a missing key makes getString, getLong or getJSONArray throw,
         * while nullable fields need an explicit JSON null.
         */
        fun decode(json: JSONObject): WatchlistEntry {
            fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
            fun list(key: String) = json.getJSONArray(key).let { array -> (0 until array.length()).map(array::getString) }
            return WatchlistEntry(
                id = json.getString("id"),
                title = json.getString("title"),
                kind = json.getString("kind"),
                year = if (json.isNull("year")) null else json.getInt("year"),
                posterURL = text("posterURL"),
                preferredLanguage = text("preferredLanguage"),
                providerItemIDs = list("providerItemIDs"),
                addedAt = json.getLong("addedAt"),
                identityAliases = list("identityAliases"),
                canonicalWorkID = text("canonicalWorkID"),
            )
        }
    }
}
