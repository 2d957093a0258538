/*
 * Exercises DataRepository directly, built for each test over a freshly reset AkiDatabase and a
 * ProviderCredentialStore, against two IptvStubServer instances shared by the class. One server
 * uses the default catalogue; the other serves a Stalker variant read from a JSON resource. Each
 * test body runs as a suspend extension on the repository, inside runBlocking with a 60 second
 * timeout, so repository methods are called unqualified. Tests save a provider, refresh it and
 * check the counts, ids, URLs and guide rows that land in the database and in the returned
 * snapshot.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.StalkerDeviceCredentials
import com.norronix.app.resetAppSingletons
import com.norronix.app.security.ProviderCredentialStore
import com.norronix.stubs.IptvStubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The data layer's jobs through DataRepository, built as AkiViewModelDependencies.production builds it. */
@RunWith(RobolectricTestRunner::class)
class DataRepositoryTest {
    private lateinit var repo: DataRepository
    /**
     * A getter, so it always reads the class-level server's current URL.
     */
    private val base get() = iptv.baseUrl

    @Before fun setUp() {
        resetAppSingletons()
        val context = RuntimeEnvironment.getApplication()
        val db = AkiDatabase.getDatabase(context)
        // A new repository for each test, over the database reopened after the reset.
        repo = DataRepository(db.akiDao(), db.providerRefreshEventDao(), ProviderCredentialStore(context))
    }

    /**
     * withTimeout fails a hanging test after 60 seconds instead of blocking the run.
     */
    private fun run(block: suspend DataRepository.() -> Unit) = runBlocking { withTimeout(60_000) { repo.block() } }

    /**
     * single() fails when the id is missing or appears twice.
     */
    private suspend fun DataRepository.row(id: String) = getProviders().first().single { it.id == id }

    /**
     * Flattens the channel-to-programmes map into one list of rows.
     */
    private suspend fun DataRepository.epgRows(providerID: String) = getRecentEPGForAllChannels(providerID).values.flatten()

    /** A second import must replace a programme's row, not add one beside it. */
    private suspend fun DataRepository.assertGuideNotDuplicated(provider: ProviderEntity) {
        val before = epgRows(provider.id).size
        assertNotNull(refreshProvider(provider))
        val rows = epgRows(provider.id)
        // A refresh may add programmes but must not drop earlier ones.
        assertTrue(rows.size >= before)
        // Channel id and start time together identify a programme, so equal sizes mean no repeats.
        assertEquals(rows.size, rows.distinctBy { it.channelID to it.startDateEpoch }.size)
    }

    @Test fun xtreamCatalogueLoadsStreamsAndGuide() = run {
        val p = saveProvider("X", "xtream", base, "demo", "demo123")
        // The password is stored by the credential store, and the Room row keeps null.
        assertNull("password kept out of the Room row", row(p.id).password)
        val snap = refreshProvider(p)!!
        // The demo catalogue gives 3 channels, 2 movies, 1 series and 5 categories.
        assertEquals(listOf(3, 2, 1, 5), listOf(getChannelCount(p.id), getMovieCount(p.id), getSeriesCount(p.id), getCategoryCount(p.id)))
        // Channel ids join the provider id, "ch" and the stream id; live URLs follow
        // live/user/password/id.ts.
        assertEquals("$base/live/demo/demo123/101.ts", snap.channels.single { it.id == "${p.id}-ch-101" }.streamURL)
        // Probing the movie URL finds that mkv is the extension to use.
        assertEquals("mkv", probePreferredVODExtension(p, snap.movies.single { it.name == "Harbour Run" }.streamURL))
        assertNotNull(row(p.id).lastRefreshedAt)
        // All three channels are matched to guide data.
        assertEquals(3, getEpgMappedChannelCount(p.id))
        val guide = epgRows(p.id)
        assertTrue(guide.any { it.title == "Morning Bulletin" && it.summary == "Headlines and weather." })
        assertGuideNotDuplicated(p)
    }

    @Test fun xtreamDetailsMovieSeriesAndShortGuide() = run {
        val p = saveProvider("X", "xtream", base, "demo", "demo123")
        val movie = refreshProvider(p)!!.movies.single { it.name == "Harbour Run" }
        val detailed = fetchMovieDetails(p, movie)
        assertEquals(listOf("Action", "2021-05-14", "$base/img/m201-bg.jpg"), listOf(detailed.genre, detailed.releaseDate, detailed.backdropURL))
        val seasons = fetchSeriesDetails(p, "${p.id}-series-301")
        // Series 301 has two seasons with 2 and 1 episodes; the first episode of the second season
        // plays from series path 3021.mkv.
        assertEquals(listOf(2, 1), seasons.map { it.episodes.size })
        assertEquals("$base/series/demo/demo123/3021.mkv", seasons[1].episodes[0].streamURL)
        val now = System.currentTimeMillis() / 1000
        val short = getShortEPG(p, "101")
        // The short guide holds only entries for channel 101 that have not ended yet.
        assertTrue(short.isNotEmpty() && short.all { it.channelID == "${p.id}-ch-101" && it.endDateEpoch > now })
    }

    @Test fun xtreamRefusesWrongOrExpiredAccount() = run {
        // A wrong password and an expired account are both refused.
        for ((user, pass) in listOf("demo" to "wrong", "lapsed" to "lapsed123")) {
            val p = saveProvider("X", "xtream", base, user, pass)
            // A refused refresh caches nothing and leaves lastRefreshedAt unset.
            assertNull(refreshProvider(p))
            assertEquals(0, getChannelCount(p.id))
            assertNull(row(p.id).lastRefreshedAt)
            assertFalse(checkProviderConnectionStatus(p).isAuthorized)
        }
        val lapsed = checkProviderConnectionStatus(getProviders().first().first { it.username == "lapsed" })
        // An expired account still reports its status and expiry epoch.
        assertEquals("Expired" to 1577836800L, lapsed.status to lapsed.expiryDateEpoch)
    }

    @Test fun m3uImportFillsChannelsAndCategories() = run {
        val p = saveProvider("M", "m3u", "$base/playlist.m3u")
        val ch = refreshProvider(p)!!.channels.first()
        // M3U ids join the provider id and the tvg-id; the group id is the lower-cased
        // group-title.
        assertEquals(listOf("m3u-${p.id}-norronews.stub", "Norro News", "news", "$base/img/ch101.png", "norronews.stub"),
            listOf(ch.id, ch.name, ch.groupID, ch.logoURL, ch.tvgID))
        assertTrue(ch.streamURL.startsWith("$base/live/demo/demo123/101."))
        assertEquals(3, getCachedChannels().first().count { it.providerID == p.id })
        // Categories are counted per group name across the provider's channels.
        assertEquals(listOf("News" to 2, "Sports" to 1), getCategoryDistribution(p.id).map { it.categoryName to it.count })
    }

    @Test fun m3uLocalFileAttributeRulesAndBlankFileKeepsCache() = run {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "list.m3u")
        // The first entry writes TVG-ID in capitals and has a comma in its name; the second has
        // empty attributes and an EXTVLCOPT line before its URL; the third URL has no EXTINF line.
        file.writeText(
            "#EXTM3U\n#EXTINF:-1 TVG-ID=\"a.tv\" tvg-logo=\"http://127.0.0.1/a.png\" group-title=\"Kids\",A, with comma\n" +
                "http://127.0.0.1/a.ts\n#EXTINF:-1 tvg-id=\"\" group-title=\"\",Plain\n#EXTVLCOPT:x=1\nhttp://127.0.0.1/b.ts\nhttp://127.0.0.1/c.ts\n"
        )
        val p = saveProvider("F", "m3u", file.toURI().toString())
        val chans = refreshProvider(p)!!.channels
        // Without a tvg-id, the id uses the entry's index and a slug of its name: 1-plain for the
        // second entry, 2-c-ts for the bare c.ts URL.
        assertEquals(listOf("m3u-${p.id}-a.tv", "m3u-${p.id}-1-plain", "m3u-${p.id}-2-c-ts"), chans.map { it.id })
        // The name is everything after the comma that ends the attributes; a bare URL is named
        // after its last path segment.
        assertEquals(listOf("A, with comma", "Plain", "c.ts"), chans.map { it.name })
        // An empty group-title gives no group id, and Kids is lower-cased.
        assertEquals(listOf("kids", null, null), chans.map { it.groupID })
        assertEquals("http://127.0.0.1/a.png", chans[0].logoURL)
        // A blank file makes the refresh return null and keeps the three cached channels.
        file.writeText("  \n")
        assertNull(refreshProvider(p))
        assertEquals(3, getChannelCount(p.id))
    }

    @Test fun xmltvGuideMapsProgrammesToImportedChannels() = run {
        val guide = saveProvider("G", "xmltv", "$base/epg.xml")
        // Before any channels are cached, the guide maps no programmes.
        assertEquals("no channels cached yet", 0, refreshEPG(guide))
        val m3u = saveProvider("M", "m3u", "$base/playlist.m3u")
        refreshProvider(m3u)!!
        assertNotNull(refreshProvider(guide))
        val byChannel = getRecentEPGForAllChannels(guide.id)
        // Programmes are keyed by the playlist channel ids, matched through their tvg-id.
        assertEquals(setOf("news", "weather", "sport1").map { "m3u-${m3u.id}-norro$it.stub" }.toSet(), byChannel.keys)
        val match = byChannel.getValue("m3u-${m3u.id}-norrosport1.stub").first { it.title == "Match Day" }
        // The episode number is kept as the guide gives it.
        assertEquals(listOf("Round 12", "Live football.", "0.11.", "PG", "$base/img/ch103.png"),
            listOf(match.subtitle, match.summary, match.episodeNumber, match.contentRating, match.iconURL))
        assertEquals(listOf("Sports"), match.categories)
        // The match lasts 7200 seconds, two hours.
        assertEquals(7200L, match.endDateEpoch - match.startDateEpoch)
        // Every Business Hour programme is flagged as new, and the match is not.
        assertTrue(byChannel.values.flatten().filter { it.title == "Business Hour" }.let { it.isNotEmpty() && it.all { p -> p.isNew } })
        assertFalse(match.isNew)
        assertTrue(searchPrograms("football").isNotEmpty())
        assertGuideNotDuplicated(guide)
    }

    @Test fun stalkerPortalLoadsCatalogueAndResolvesStreams() = run {
        // Stalker devices log in with a MAC address and a password instead of a user account.
        val p = saveStalkerProvider("S", "$base/c/", StalkerDeviceCredentials("00:1A:79:12:34:56", "pw"))
        val snap = refreshProvider(p)!!
        assertEquals(listOf(3, 2, 1), listOf(snap.channels.size, snap.movies.size, snap.series.size))
        assertEquals(listOf(3, 2, 1), listOf(getChannelCount(p.id), getMovieCount(p.id), getSeriesCount(p.id)))
        assertTrue(snap.groups.any { it.id == "vod_cat_10" && it.name == "Action Movies" })
        // Channel URLs are resolved on demand into a play URL that carries a token, which the
        // server must answer with 200.
        val url = resolveStalkerStreamUrl(snap.channels.single { it.id == "101" }.streamURL)
        assertTrue(url, url.startsWith("$base/play/live.php?") && "play_token=" in url)
        assertEquals(200, OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code })
        // Stalker series details are looked up by the portal's plain series id.
        assertEquals(listOf(2, 1), fetchSeriesDetails(p, "301").map { it.episodes.size })
    }

    /** A portal with no "*" category, five empty categories and plain episode ids; then the device's MAC changes. */
    @Test fun stalkerPortalVariantAndMacChange() = run {
        val p = saveStalkerProvider("S", "${variant.baseUrl}/c/", StalkerDeviceCredentials("00:1A:79:12:34:56", "pw"))
        assertEquals(listOf("Night Ferry"), refreshProvider(p)!!.movies.map { it.name })
        assertEquals(listOf(1 to 2), fetchSeriesDetails(p, "301").map { it.seasonNumber to it.episodes.size })
        // The MAC is stored as the username; after it changes, a refresh using the re-read row
        // must still load the catalogue.
        updateProvider(row(p.id).copy(username = "00:1A:79:65:43:21"))
        assertEquals(listOf("Night Ferry"), refreshProvider(row(p.id))!!.movies.map { it.name })
    }

    @Test fun favouritesAndHistoryQueries() = run {
        // Setting a favourite twice keeps one entry, and unsetting removes it, so only b remains.
        setFavorite("a", true); setFavorite("a", true); setFavorite("b", true); setFavorite("a", false)
        setMovieFavorite("m", true); setSeriesFavorite("s", true); setSeriesFavorite("s", false)
        assertEquals(listOf(listOf("b"), listOf("m"), emptyList()),
            listOf(getFavoriteChannelIDs().first(), getFavoriteMovieIDs().first(), getFavoriteSeriesIDs().first()))
        addToHistory("x", "X", "http://127.0.0.1/x.ts", positionSeconds = 30.0, contentType = "movie")
        // Re-adding without a position keeps the saved 30 seconds.
        addToHistory("x", "X", "http://127.0.0.1/x.ts")
        assertEquals(30.0, historyItem("x")!!.positionSeconds, 0.0)
        // A negative position is clamped to zero.
        updatePlaybackProgress("x", -5.0)
        assertEquals(0.0, historyItem("x")!!.positionSeconds, 0.0)
        // The pause gives y a later timestamp than x, so the order below is fixed.
        Thread.sleep(5)
        addToHistory("y", "Y", "http://127.0.0.1/y.ts")
        // History is newest first, and the limit keeps only the first entry.
        assertEquals(listOf("y"), getHistory(1).first().map { it.channelID })
        assertEquals(listOf("y", "x"), getHistory().first().map { it.channelID })
    }

    @Test fun deleteProviderRemovesOnlyItsCacheGuideAndCredentials() = run {
        val m3u = saveProvider("M", "m3u", "$base/playlist.m3u", pass = "secret")
        refreshProvider(m3u)!!
        val guide = saveProvider("G", "xmltv", "$base/epg.xml")
        refreshProvider(guide)!!
        setFavorite("m3u-${m3u.id}-norronews.stub", true)
        // Deleting the guide removes only its programmes, and the playlist's channels stay.
        deleteProvider(guide.id)
        assertTrue(epgRows(guide.id).isEmpty())
        assertEquals(3, getChannelCount(m3u.id))
        deleteProvider(m3u.id)
        // Deleting the playlist clears its channels, categories, row and stored password.
        assertEquals(listOf(0, 0), listOf(getChannelCount(m3u.id), getCategoryCount(m3u.id)))
        assertTrue(getProviders().first().isEmpty())
        assertNull(storedPassword(m3u.id))
        assertEquals("favourites are kept", 1, getFavoriteChannelIDs().first().size)
    }

    companion object {
        private val iptv = IptvStubServer(port = 0)
        /**
         * The variant's catalogue is read from a path relative to the working directory.
         */
        private val variant = IptvStubServer(port = 0, catalogFile = File("src/test/resources/stalker-variant-catalog.json"))
        /**
         * Both servers start once for the whole class and are shared by every test.
         */
        @BeforeClass @JvmStatic fun start() { iptv.start(); variant.start() }
        @AfterClass @JvmStatic fun stop() { iptv.stop(); variant.stop() }
    }
}
