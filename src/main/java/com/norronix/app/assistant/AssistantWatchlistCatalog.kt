/*
 * Stores a JSON catalog of watchlist title candidates built from movies and series, and reads it
 * back as a snapshot pairing a revision with a title resolver. `replace` encodes titles on the
 * default dispatcher, then writes them through `AtomicFile` on the IO dispatcher while holding a
 * mutex. `snapshot` reads under the same mutex and rejects catalogs with another version, too old
 * a timestamp or malformed entries. A generation counter lets only the most recent `replace` call
 * write. `get` hands out one shared instance per process.
 */
package com.norronix.app.assistant

import android.content.Context
import android.util.AtomicFile
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.watchlist.WatchlistCatalogTitle
import com.norronix.app.watchlist.WatchlistLanguageEvidence
import com.norronix.app.watchlist.WatchlistLanguageOption
import com.norronix.app.watchlist.WatchlistStore
import com.norronix.app.watchlist.WatchlistTitleResolver
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clock is a parameter so age checks and `updatedAt` can be driven by any time source.
 */
class AssistantWatchlistCatalog internal constructor(
    private val file: File,
    private val now: () -> Long = System::currentTimeMillis
) {
    private val mutex = Mutex()
    /**
     * Counts `replace` calls. Each call takes its number before encoding, so when two calls
     * overlap, only the one holding the latest number writes.
     */
    private val generation = AtomicLong()

    suspend fun replace(movies: List<Movie>, series: List<Series>) {
        val capturedGeneration = generation.incrementAndGet()
        val encodedTitles =
            withContext(Dispatchers.Default) {
                // Summaries are cut to 2000 characters before they are stored.
                WatchlistTitleResolver(movies, series).candidates.map { candidate ->
                    JSONObject()
                        .put(
                            "entry",
                            WatchlistStore.encode(
                                // Artwork and the timestamp are not stored in the catalog
                                candidate.entry.copy(
                                    posterURL = null,
                                    addedAt = 0L
                                )
                            )
                        )
                        .put("summary", candidate.summary?.take(2000) ?: JSONObject.NULL)
                        .put(
                            "languages",
                            JSONArray(
                                candidate.languages.map { language ->
                                    JSONObject().put("name", language.name)
                                        .put("evidence", language.evidence.name)
                                }
                            )
                        )
                }.let(::JSONArray).toString()
            }
        withContext(Dispatchers.IO) mutationIO@{
            mutex.withLock {
                ensureActive()
                // A newer replace call has started; let it write instead.
                if (capturedGeneration != generation.get()) return@mutationIO
                // A missing, unreadable or unparsable file counts as no current catalog, so a new
                // revision is created. This check looks only at the main file, not its backup.
                val current = if (file.exists()) runCatching { readRoot() }.getOrNull() else null
                // A stored version other than 1 aborts the call with an exception instead of
                // overwriting that catalog.
                if (current != null && current.getInt("version") != 1) {
                    require(false) { "This catalog requires a newer NorroNix version." }
                }
                // Keep the revision when the titles are unchanged.
                val sameRegistry = current?.optJSONArray("titles")?.toString() == encodedTitles
                write(
                    JSONObject()
                        .put("version", 1)
                        .put(
                            "revision",
                            if (sameRegistry) current!!.getString("revision")
                            else UUID.randomUUID().toString()
                        )
                        .put("updatedAt", now())
                        .put("titles", JSONArray(encodedTitles))
                )
            }
        }
    }

    /**
     * Writes an empty titles list. The revision changes unless the stored list was already empty.
     */
    suspend fun invalidate() = replace(emptyList(), emptyList())

    suspend fun snapshot(): Snapshot = withContext(Dispatchers.IO) {
        mutex.withLock {
            val root = readRoot()
            require(root.getInt("version") == 1) { "Refresh your provider catalog in NorroNix." }
            // Accept up to one minute of clock skew and at most seven days of age.
            val age = now() - root.getLong("updatedAt")
            // The range is -60,000 to 604,800,000 ms. For example, a catalog written 8 days ago
            // gives an age of 691,200,000 ms and fails.
            require(age in -60_000..604_800_000L) {
                "Open NorroNix to refresh your provider catalog."
            }
            val arrayTitles = root.getJSONArray("titles")
            val revision = root.getString("revision")
            val titles = (0 until arrayTitles.length()).map { index ->
                val item = arrayTitles.getJSONObject(index)
                val entry = WatchlistStore.decode(item.getJSONObject("entry"))
                // Every stored entry must have no poster URL and at least one provider item ID;
                // otherwise the whole snapshot fails.
                require(entry.posterURL == null && entry.providerItemIDs.isNotEmpty())
                val array = item.getJSONArray("languages")
                // A summary saved as JSON null comes back from `optString` as "null" text, so both
                // that and an empty string become no summary.
                WatchlistCatalogTitle(
                    entry,
                    item.optString("summary").takeIf { it.isNotEmpty() && it != "null" },
                    (0 until array.length()).map {
                        val language = array.getJSONObject(it)
                        WatchlistLanguageOption(
                            language.getString("name"),
                            WatchlistLanguageEvidence.valueOf(language.getString("evidence"))
                        )
                    }
                )
            }
            // The revision stays the same while the titles are unchanged, so callers can compare
            // it to detect a changed catalog.
            Snapshot(revision, WatchlistTitleResolver(titles))
        }
    }

    /**
     * Throws only when neither the file nor its `.bak` backup exists. `AtomicFile.openRead` uses
     * the backup in place of the main file when one is present.
     */
    private fun readRoot() = run {
        if (!file.exists() && !File("${file.path}.bak").exists()) {
            require(false) { "Open NorroNix once to load your provider catalog." }
        }
        JSONObject(AtomicFile(file).openRead().reader().buffered().use { it.readText() })
    }

    private fun write(root: JSONObject) {
        // Creates the parent directory on first write; the path built in `get` always has a
        // parent.
        file.parentFile!!.mkdirs()
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        try {
            output.write(root.toString().toByteArray())
            atomicFile.finishWrite(output)
        } catch (error: Exception) {
            // Discards the partial output so the previously committed file stays intact, then
            // rethrows.
            atomicFile.failWrite(output)
            throw error
        }
    }

    data class Snapshot(val revision: String, val resolver: WatchlistTitleResolver)

    companion object {
        @Volatile private var instance: AssistantWatchlistCatalog? = null

        /**
         * Double-checked locking on the volatile field creates the instance at most once. Using
         * the application context avoids keeping an Activity alive.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: AssistantWatchlistCatalog(
                File(context.applicationContext.filesDir, "NorroNix/assistant-catalog-v1.json")
            ).also { instance = it }
        }
    }
}
