/*
 * Holds the Compose state and StateFlows that the screens read. Four collectors started in init
 * copy the cached catalogue into state, and startup then runs migrations, fills empty provider
 * caches, builds the merged EPG and checks connections. Playback starts and stops only through
 * playerSessionSource, which drives PlayerSession; the session's state callback reports to a
 * connection monitor that is created on first use. isPro is derived from the store and backend
 * entitlements together. Provider edits, refreshes and cloud sync end in loadEPG so epgEntries
 * follows the cache, and repository errors are mostly swallowed with runCatching.
 */
package com.norronix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.assistant.AssistantWatchlistCatalog
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.domain.CrossPlatformParityPolicy
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.networking.PlaybackConnectionMonitor
import com.norronix.app.playback.PlaybackSource
import com.norronix.app.playback.PlaybackState
import com.norronix.app.playback.PlayerSession
import com.norronix.app.watchlist.WatchlistCloudSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's single view model: navigation, catalogue, EPG, playback and provider state for every
 * screen. Built by the default factory, so it keeps a public (Application) constructor.
 */
class AkiViewModel @JvmOverloads constructor(
    application: Application,
    private val deps: AkiViewModelDependencies = AkiViewModelDependencies.production(application),
) : AndroidViewModel(application) {
    /**
     * All data work goes through deps, which also supplies the IO dispatcher, the licence service
     * and the runStartupTasks switch, so a different AkiViewModelDependencies replaces them
     * together.
     */
    private val repository = deps.repository

    // Navigation and overlays
    var currentScreen by mutableStateOf(AkiScreen.Landing)
    var showAddProviderSheet by mutableStateOf(false)
    var showPaywall by mutableStateOf(false)
    var showConnectionModal by mutableStateOf(false)
    /**
     * Non-null while the movie details overlay is open; openMovieDetails may later replace it with
     * a fuller copy of the same movie.
     */
    var showingMovieDetails by mutableStateOf<Movie?>(null)
    var showingSeriesDetails by mutableStateOf<Series?>(null)
    var showingProviderInsights by mutableStateOf<ProviderEntity?>(null)
    var selectedProvider by mutableStateOf<ProviderEntity?>(null)

    // Startup
    var isStartupComplete by mutableStateOf(false)
        private set
    /**
     * runStartup copies this object for each provider, so the counts accumulate across providers.
     */
    var startupProgress by mutableStateOf(MobileStartupProgress())
        private set

    // Catalogue
    val providers: StateFlow<List<ProviderEntity>> =
        repository.getProviders().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Written only by the channel collector in observeCatalogue, in the same step that rebuilds
     * channelProviders.
     */
    var channels by mutableStateOf<List<Channel>>(emptyList())
        private set
    var movies by mutableStateOf<List<Movie>>(emptyList())
        private set
    var series by mutableStateOf<List<Series>>(emptyList())
        private set
    var groups by mutableStateOf<List<ChannelGroup>>(emptyList())
        private set
    /**
     * True while runStartup or addProvider is loading; it is not touched by the refresh calls.
     */
    var isLoading by mutableStateOf(false)
        private set
    /**
     * True while the repository's set of syncing providers is non-empty.
     */
    val isCatalogSyncing: StateFlow<Boolean> =
        repository.syncingProviders.map { it.isNotEmpty() }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    // More than the 12 cards the home row shows, because unplayable rows are filtered out first.
    val recentHistory: StateFlow<List<PlaybackHistoryEntity>> =
        repository.getHistory(50).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Started eagerly, so value already holds the latest list before any screen collects.
     */
    val favoriteChannelIDs: StateFlow<List<String>> =
        repository.getFavoriteChannelIDs().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteMovieIDs: StateFlow<List<String>> =
        repository.getFavoriteMovieIDs().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteSeriesIDs: StateFlow<List<String>> =
        repository.getFavoriteSeriesIDs().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Null until the repository emits a row; runStartup writes DefaultSettings when the first read
     * finds none.
     */
    val settings: StateFlow<SettingsEntity?> =
        repository.getSettings().stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Channel id to provider id, taken from the cached rows; getOffsetForChannel and providerFor
     * read it. Movie and series ids are not in it.
     */
    private var channelProviders: Map<String, String> = emptyMap()

    // EPG and time
    var epgEntries by mutableStateOf<Map<String, List<ProgramEntry>>>(emptyMap())
        private set
    /**
     * Moved forward by the 30-second loop in init, so anything keyed on it changes at most twice a
     * minute; without startup tasks it keeps its initial value.
     */
    var currentTime by mutableStateOf(System.currentTimeMillis())
        private set

    // Selection and playback
    var selectedChannel by mutableStateOf<Channel?>(null)
    var selectedGroupID by mutableStateOf<String?>(null)
    /**
     * selectChannel clears this and selectMovie clears selectedChannel, so these two calls never
     * leave both set.
     */
    var selectedVOD by mutableStateOf<Movie?>(null)
    /**
     * Emptied when a series opens and filled once that series' details arrive.
     */
    var seriesSeasons by mutableStateOf<List<Season>>(emptyList())
        private set
    /**
     * Released in onCleared; it must not be used after the view model is cleared.
     */
    val playerSession = PlayerSession(application)
    /**
     * Backing state for playerSessionSource, so Compose observes reads of the source.
     */
    private var sourceState by mutableStateOf<PlaybackSource?>(null)
    /** What the player has loaded; setting it starts that source, setting null stops playback. */
    var playerSessionSource: PlaybackSource?
        get() = sourceState
        set(value) {
            // The source is stored before play or stop is called, so when the session reports a
            // state change, reportPlayback reads the new source rather than the old one.
            sourceState = value
            // The session's state change reports the start or stop to the connection monitor.
            if (value == null) playerSession.stop() else playerSession.play(value)
        }
    /**
     * Both are written only by the connection monitor's onNotice; an urgent notice sets
     * playbackConnectionBlocked.
     */
    var playbackConnectionNotice by mutableStateOf<String?>(null)
    var playbackConnectionBlocked by mutableStateOf(false)

    // Providers and connection checks
    var isCheckingConnections by mutableStateOf(false)
        private set
    /**
     * Holds only the results of the latest check that have an issue, replaced on every check.
     */
    var connectionAlerts by mutableStateOf<List<ProviderConnectionStatus>>(emptyList())
    /** The latest check's status of every provider, keyed by provider id (alerts keep only issues). */
    var providerHealth by mutableStateOf<Map<String, ProviderConnectionStatus>>(emptyMap())
        private set
    /**
     * addProvider moves this through Authenticating, UpdatingEPG and then Completed or Error;
     * checkConnections sets Authenticating and then Idle.
     */
    var setupState by mutableStateOf(ProviderSetupState.Idle)
    /**
     * Tells the modal whether the latest check ran at startup or was a manual retry.
     */
    var isStartupConnectionCheck by mutableStateOf(false)
        private set
    /**
     * Private preferences file that only holds the startup-modal flag below.
     */
    private val connectionPrefs = application.getSharedPreferences("aki_connection_modal", android.content.Context.MODE_PRIVATE)
    /** The modal's "don't show again": when set, the startup check no longer opens it. */
    var startupConnectionModalDisabled: Boolean
        get() = connectionPrefs.getBoolean("startup_modal_disabled", false)
        set(value) { connectionPrefs.edit().putBoolean("startup_modal_disabled", value).apply() }

    // Licence
    private var storeEntitled = false
    /**
     * Set from the backend licence status; combined with storeEntitled to give isPro.
     */
    private var backendEntitled = false
    /**
     * Key from the latest licence status; it is passed with every playback report and to the
     * watchlist, and deactivateLicense does nothing without it.
     */
    private var licenseKey: String? = null
    /**
     * Latest status from reloadLicense or a cloud sync; a failed status call leaves the previous
     * value.
     */
    var licenseStatus by mutableStateOf<com.norronix.app.networking.LicenseStatusResult?>(null)
        private set
    var isPro by mutableStateOf(false)
        private set

    /**
     * The running cloud sync, if any; triggerCloudSync returns while it is still active.
     */
    private var cloudSyncJob: Job? = null
    /**
     * Kept as a Lazy so onCleared can check isInitialized and avoid building a monitor only to
     * stop it. Its counts callback runs a fresh connection status check for the provider each
     * time.
     */
    private val connectionMonitorLazy = lazy {
        PlaybackConnectionMonitor(
            context = application,
            scope = viewModelScope,
            platform = "android",
            onNotice = { message, urgent ->
                playbackConnectionNotice = message
                playbackConnectionBlocked = urgent
            },
            counts = { provider ->
                repository.checkProviderConnectionStatus(provider).let { it.activeConnections to it.maxConnections }
            },
        )
    }
    /**
     * The first access, normally the first playback state report, builds the monitor.
     */
    private val connectionMonitor by connectionMonitorLazy

    /**
     * The playback callback is wired up before any call can set a source, so the first state
     * change is already reported.
     */
    init {
        observeCatalogue()
        playerSession.onStateChanged = { state -> reportPlayback(state) }
        // With startup tasks off there is no startup, no clock loop, and triggerCloudSync also
        // returns at once.
        if (deps.runStartupTasks) {
            viewModelScope.launch { runStartup() }
            viewModelScope.launch {
                // The loop ends when viewModelScope is cancelled, because delay gives up at
                // cancellation.
                while (true) {
                    delay(30_000)
                    currentTime = System.currentTimeMillis()
                }
            }
        } else {
            isStartupComplete = true
        }
    }

    /**
     * Starts four independent collectors; each maps rows to models on the IO dispatcher via flowOn
     * and writes state in viewModelScope.
     */
    private fun observeCatalogue() {
        viewModelScope.launch {
            repository.getCachedChannels()
                .map { rows -> rows.map { Channel(id = it.id, name = it.name, groupID = it.groupID, streamURL = it.streamURL, logoURL = it.logoURL, tvgID = it.tvgID) } to rows.associate { it.id to it.providerID } }
                .flowOn(deps.ioDispatcher)
                .collect { (list, owners) ->
                    channelProviders = owners
                    // Owners are written before the list, so code reacting to the new channels
                    // already finds each channel's provider.
                    channels = list
                }
        }
        // After each movie update the assistant catalogue is replaced with both current lists; a
        // failure there does not stop the collector.
        viewModelScope.launch {
            repository.getCachedMovies()
                .map { rows -> rows.map { Movie(id = it.id, providerMovieID = it.providerMovieID, name = it.name, categoryID = it.categoryID, streamURL = it.streamURL, posterURL = it.posterURL, backdropURL = it.backdropURL, summary = it.summary, year = it.year, rating = it.rating, cast = it.cast) } }
                .flowOn(deps.ioDispatcher)
                .collect { movies = it; runCatching { AssistantWatchlistCatalog.get(getApplication()).replace(movies, series) } }
        }
        // Mirrors the movie collector, so whichever list changes last, the assistant catalogue
        // holds both.
        viewModelScope.launch {
            repository.getCachedSeries()
                .map { rows -> rows.map { Series(id = it.id, providerSeriesID = it.providerSeriesID, name = it.name, categoryID = it.categoryID, coverURL = it.coverURL, summary = it.summary, cast = it.cast) } }
                .flowOn(deps.ioDispatcher)
                .collect { series = it; runCatching { AssistantWatchlistCatalog.get(getApplication()).replace(movies, series) } }
        }
        // Data-class equality compares the lists by content; a new but equal list leaves the old
        // instance in place.
        viewModelScope.launch {
            repository.getCachedGroups()
                .map { rows -> rows.map { ChannelGroup(id = it.id, name = it.name) } }
                .flowOn(deps.ioDispatcher)
                // Screens key remembered values on this list, so an unchanged list keeps its instance.
                .collect { if (it != groups) groups = it }
        }
    }

    /**
     * Runs once from init. Migrations and settings first, then per-provider loading, then the EPG,
     * then the connection check.
     */
    private suspend fun runStartup() {
        isLoading = true
        // The four setup steps share one runCatching, so a failure skips the rest of them but
        // startup goes on.
        runCatching {
            withContext(deps.ioDispatcher) {
                repository.repairLegacyProviderUsernames()
                repository.migrateLegacyProviderCredentials(repository.getProviders().first())
                if (repository.getSettings().first() == null) repository.updateSettings(com.norronix.app.ui.screens.DefaultSettings)
                repository.getSettings().first()?.let { repository.applyNetworkSettings(it) }
            }
        }
        // Providers are read after the migrations, so the loop sees their repaired rows.
        val all = repository.getProviders().first()
        // Progress runs from 0.06 up toward 0.86; with 4 providers, index 2 shows 0.06 + 0.8 × 2 /
        // 4 = 0.46. With no providers the loop body never runs, so there is no division by zero.
        all.forEachIndexed { index, provider ->
            startupProgress = startupProgress.copy(
                status = "Loading ${provider.name}…",
                progress = 0.06f + 0.8f * index / all.size,
            )
            // An empty cache is filled from the provider before the app opens.
            runCatching { loadIfEmpty(provider) }
            // Counts are added to the running totals; a count that throws adds 0.
            startupProgress = startupProgress.copy(
                channelCount = startupProgress.channelCount + runCatching { repository.getChannelCount(provider.id) }.getOrDefault(0),
                movieCount = startupProgress.movieCount + runCatching { repository.getMovieCount(provider.id) }.getOrDefault(0),
                seriesCount = startupProgress.seriesCount + runCatching { repository.getSeriesCount(provider.id) }.getOrDefault(0),
                epgChannelCount = startupProgress.epgChannelCount + runCatching { repository.getEpgMappedChannelCount(provider.id) }.getOrDefault(0),
            )
        }
        // Built once after every provider has loaded, rather than once per provider.
        loadEPG()
        startupProgress = startupProgress.copy(status = "Ready", progress = 1f)
        isLoading = false
        isStartupComplete = true
        // Runs after isStartupComplete is set, and only when at least one provider exists.
        if (all.isNotEmpty()) checkConnections(startup = true)
    }

    /** Fetches the catalogue and guide of a provider whose cache is empty. */
    private suspend fun loadIfEmpty(provider: ProviderEntity) = withContext(deps.ioDispatcher) {
        // Only channel and movie counts are checked; a provider whose cache holds only series or
        // guide data is treated as empty.
        if (repository.getChannelCount(provider.id) == 0 && repository.getMovieCount(provider.id) == 0) {
            repository.refreshProvider(provider)
            repository.refreshEPG(provider)
        }
    }

    /**
     * Rebuilds epgEntries from the cache for every provider and cached channel.
     */
    private suspend fun loadEPG() {
        val merged = mutableMapOf<String, List<ProgramEntry>>()
        // A provider whose EPG read throws contributes an empty map rather than stopping the
        // rebuild.
        val rawByProvider = repository.getProviders().first().associate { provider ->
            provider.id to runCatching { repository.getRecentEPGForAllChannels(provider.id) }.getOrDefault(emptyMap())
        }
        // Read from the cache, since the channels state may not have caught up with a refresh yet.
        // A guide-only source (XMLTV) has no channels of its own, so every source's programmes are
        // tried, the channel's own source first.
        repository.getCachedChannels().first().forEach { channel ->
            val sources = listOfNotNull(rawByProvider[channel.providerID]) + rawByProvider.filterKeys { it != channel.providerID }.values
            // Programmes are stored under the channel's tvg id where it has one; the grid looks
            // them up by channel id.
            val entries = sources.firstNotNullOfOrNull { raw -> channel.tvgID?.let { raw[it] } ?: raw[channel.id] } ?: return@forEach
            // Channels with no programmes in any source get no key at all in the merged map.
            merged[channel.id] = CrossPlatformParityPolicy.remapEPGEntries(entries, channel.id)
        }
        // One assignment, so readers see either the old map or the complete new one.
        epgEntries = merged
    }

    /** Hours the channel's provider shifts its EPG by. */
    fun getOffsetForChannel(channelID: String): Int {
        // A channel that is missing from channelProviders, or whose provider is gone, gets 0.
        val providerID = channelProviders[channelID] ?: return 0
        return providers.value.firstOrNull { it.id == providerID }?.epgTimeShiftHours ?: 0
    }

    /**
     * Channels resolve through channelProviders. Other ids fall back to the first provider whose
     * id is a prefix, as in the "<provider>-series-<id>" form. Null when neither matches.
     */
    private fun providerFor(contentID: String): ProviderEntity? {
        val owner = channelProviders[contentID]
        return providers.value.firstOrNull { it.id == owner }
            ?: providers.value.firstOrNull { contentID.startsWith(it.id) }
    }

    /**
     * Only stalker sources are resolved; a failed resolution plays the unresolved URL.
     */
    private suspend fun playableUrl(url: String, provider: ProviderEntity?): String =
        if (provider?.sourceKind.equals("stalker", ignoreCase = true)) {
            runCatching { repository.resolveStalkerStreamUrl(url) }.getOrDefault(url)
        } else url

    /** Selects a channel and starts it in the player; callers navigate themselves. */
    fun selectChannel(channel: Channel) {
        // Selection changes at once; the URL is resolved in the coroutine because resolving may
        // suspend.
        selectedChannel = channel
        selectedVOD = null
        val provider = providerFor(channel.id)
        viewModelScope.launch {
            // History below records the unresolved channel URL, not this resolved one.
            val url = playableUrl(channel.streamURL, provider)
            playerSessionSource = PlaybackSource(channel.id, channel.name, url, provider, isLive = true)
            runCatching {
                repository.addToHistory(channel.id, channel.name, channel.streamURL, channel.logoURL, contentType = "channel")
            }
        }
    }

    /**
     * The overlay opens at once with the list data. With no matching provider, no detail fetch is
     * made.
     */
    fun openMovieDetails(movie: Movie) {
        showingMovieDetails = movie
        val provider = providerFor(movie.id) ?: return
        viewModelScope.launch {
            // The id check stops a slow fetch from overwriting details of a movie opened later.
            runCatching { repository.fetchMovieDetails(provider, movie) }.getOrNull()?.let { detailed ->
                if (showingMovieDetails?.id == detailed.id) showingMovieDetails = detailed
            }
        }
    }

    fun openSeriesDetails(series: Series) {
        showingSeriesDetails = series
        // Cleared first, so the previous series' seasons never show under the new one.
        seriesSeasons = emptyList()
        val provider = providerFor(series.id) ?: return
        viewModelScope.launch {
            val seasons = runCatching { repository.fetchSeriesDetails(provider, series.providerSeriesID) }.getOrDefault(emptyList())
            // Seasons are dropped if another series opened while they were loading.
            if (showingSeriesDetails?.id == series.id) seriesSeasons = seasons
        }
    }

    /** Plays a movie from its saved position and opens the VOD player. */
    fun selectMovie(movie: Movie) {
        // The screen changes before the URL is ready; the player gets its source once the
        // coroutine finishes.
        selectedVOD = movie
        selectedChannel = null
        currentScreen = AkiScreen.VODPlayer
        val provider = providerFor(movie.id)
        viewModelScope.launch {
            var url = playableUrl(movie.streamURL, provider)
            // For xtream, the path's extension is replaced by the first one the server answers
            // for. For example, ".../12.mkv" is probed as mkv, then mp4, m3u8 and ts; if none
            // answers, the URL is kept.
            if (provider != null && provider.sourceKind.equals("xtream", ignoreCase = true)) {
                runCatching { repository.probePreferredVODExtension(provider, url) }.getOrNull()?.let {
                    url = CrossPlatformParityPolicy.replacingPathExtension(url, it)
                }
            }
            // Saved seconds become milliseconds, e.g. 95.5 s starts at 95500 ms; with no history
            // row it starts at 0.
            val resume = runCatching { repository.historyItem(movie.id) }.getOrNull()?.positionSeconds ?: 0.0
            playerSessionSource = PlaybackSource(movie.id, movie.name, url, provider, isLive = false, startPositionMs = (resume * 1000).toLong())
            runCatching {
                repository.addToHistory(movie.id, movie.name, movie.streamURL, movie.posterURL, contentType = "movie")
            }
        }
    }

    /** Plays an episode of the series whose details are open, from its saved position. */
    fun selectEpisode(episode: Episode) {
        // The open series is read before launching, so closing the overlay meanwhile does not
        // change the parent used below.
        val parent = showingSeriesDetails
        selectedVOD = null
        selectedChannel = null
        currentScreen = AkiScreen.VODPlayer
        // The parent series' provider is tried first and the episode's own id second.
        val provider = parent?.let { providerFor(it.id) } ?: providerFor(episode.id)
        viewModelScope.launch {
            val url = playableUrl(episode.streamURL, provider)
            val resume = runCatching { repository.historyItem(episode.id) }.getOrNull()?.positionSeconds ?: 0.0
            playerSessionSource = PlaybackSource(episode.id, episode.title, url, provider, isLive = false, startPositionMs = (resume * 1000).toLong())
            runCatching {
                // The series cover and id are stored with the episode, so history can show and
                // group it under its series.
                repository.addToHistory(episode.id, episode.title, episode.streamURL, parent?.coverURL, parentID = parent?.id, contentType = "episode")
            }
        }
    }

    /** Saves the position of what is playing now, if it is a movie or episode. */
    fun persistCurrentPlaybackProgress() {
        // Only VOD is saved: with no source or a live source nothing is written. The position is
        // in milliseconds, so 125000 is saved as 125.0 seconds.
        val source = playerSessionSource ?: return
        if (source.isLive) return
        persistPlaybackProgress(source.contentID, playerSession.currentPosition.value / 1000.0)
    }

    /**
     * Fire-and-forget; a failed write is dropped.
     */
    fun persistPlaybackProgress(targetId: String, positionSeconds: Double) {
        viewModelScope.launch {
            runCatching { repository.updatePlaybackProgress(targetId, positionSeconds) }
        }
    }

    /**
     * Failed and Idle/Ended all report "stopped", and only Failed passes its message. The source
     * is read when the state arrives, so a report after a source change names the new content.
     */
    private fun reportPlayback(state: PlaybackState) {
        val source = playerSessionSource
        when (state) {
            is PlaybackState.Failed -> connectionMonitor.update(source?.provider, source?.contentID, "stopped", licenseKey, state.message)
            PlaybackState.Playing -> connectionMonitor.update(source?.provider, source?.contentID, "playing", licenseKey)
            PlaybackState.Paused -> connectionMonitor.update(source?.provider, source?.contentID, "paused", licenseKey)
            PlaybackState.Buffering -> connectionMonitor.update(source?.provider, source?.contentID, "buffering", licenseKey)
            PlaybackState.Idle, PlaybackState.Ended -> connectionMonitor.update(source?.provider, source?.contentID, "stopped", licenseKey)
        }
    }

    // Providers

    fun addProvider(name: String, kind: String, url: String, user: String?, pass: String?) {
        // Runs as one sequence: save, catalogue refresh, EPG and offset, EPG rebuild, then cloud
        // push.
        viewModelScope.launch {
            setupState = ProviderSetupState.Authenticating
            // If saving fails, setup ends in Error and nothing is loaded or pushed.
            val provider = runCatching { repository.saveProvider(name, kind, url, user, pass) }.getOrElse {
                setupState = ProviderSetupState.Error
                return@launch
            }
            isLoading = true
            // Null means the catalogue refresh failed; the EPG step still runs.
            val snapshot = runCatching { repository.refreshProvider(provider) }.getOrNull()
            setupState = ProviderSetupState.UpdatingEPG
            runCatching {
                repository.refreshEPG(provider)
                // The offset is detected after the EPG refresh, from the programmes it just
                // stored; 0 leaves the stored offset alone.
                val offset = repository.detectProviderEpgOffset(provider.id)
                if (offset != 0) repository.updateProviderEpgOffset(provider.id, offset)
            }
            loadEPG()
            isLoading = false
            // The result depends only on the catalogue refresh; EPG failures are ignored.
            setupState = if (snapshot != null) ProviderSetupState.Completed else ProviderSetupState.Error
            // Pushed even when setup ended in Error, because the provider was already saved.
            runCatching {
                repository.pushProvidersToCloud(DeviceIdentityManager.getOrCreateDeviceID(getApplication()))
            }
        }
    }

    /** Deletes the provider; a repeated call simply deletes again. */
    fun deleteProvider(provider: ProviderEntity) {
        // The selection is cleared at once, before the delete finishes.
        if (selectedProvider?.id == provider.id) selectedProvider = null
        viewModelScope.launch {
            runCatching { repository.deleteProvider(provider.id) }
            // Rebuilt from the cache, so the deleted provider's programmes leave the guide.
            loadEPG()
        }
    }

    /** Saves an edited provider; a blank password keeps the stored one. */
    fun updateProvider(provider: ProviderEntity, name: String, kind: String, url: String, user: String?, pass: String?) {
        viewModelScope.launch {
            // Both a null and an empty password keep the stored one.
            val password = pass?.takeIf { it.isNotEmpty() } ?: repository.storedPassword(provider.id)
            // usernameHint is overwritten with the same value as username.
            val updated = provider.copy(name = name, sourceKind = kind, endpoint = url, username = user, usernameHint = user, password = password)
            runCatching { repository.updateProvider(updated) }
            // An open selection shows the edited row without waiting for the provider flow.
            if (selectedProvider?.id == provider.id) selectedProvider = updated
            // Starts a separate coroutine, so this one ends before that refresh finishes.
            refreshProvider(updated)
        }
    }

    /** Fetches the provider's catalogue and guide again. */
    fun refreshProvider(provider: ProviderEntity) {
        // Catalogue and EPG share one runCatching, so a failed catalogue refresh also skips the
        // EPG; the rebuild runs either way.
        viewModelScope.launch {
            runCatching {
                repository.refreshProvider(provider)
                repository.refreshEPG(provider)
            }
            loadEPG()
        }
    }

    /** Downloads every provider's guide again and reloads it (the TV guide's refresh button). */
    fun refreshEPG() {
        viewModelScope.launch {
            // Providers are refreshed one after another; a failing one does not stop the rest.
            providers.value.forEach { provider -> runCatching { repository.refreshEPG(provider) } }
            loadEPG()
        }
    }

    /**
     * Passes through to the repository without a coroutine.
     */
    fun storedPassword(providerID: String): String? = repository.storedPassword(providerID)

    /** Links this device to a licence key, then reloads the licence status. */
    fun activateLicense(key: String, onResult: (com.norronix.app.networking.LicenseActionResult) -> Unit) {
        // A thrown error becomes a failed result carrying its message; the status is reloaded
        // before onResult, so the callback sees the new licence state.
        viewModelScope.launch {
            val device = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
            val result = runCatching { deps.licenseService.activate(device, key) }
                .getOrElse { com.norronix.app.networking.LicenseActionResult(false, it.message ?: "License activate failed.") }
            reloadLicense(device)
            onResult(result)
        }
    }

    /** Unlinks this device from its licence key, then reloads the licence status. */
    fun deactivateLicense(onResult: (com.norronix.app.networking.LicenseActionResult) -> Unit) {
        // With no known key this returns without calling onResult.
        val key = licenseKey ?: return
        viewModelScope.launch {
            val device = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
            val result = runCatching { deps.licenseService.deactivate(device, key) }
                .getOrElse { com.norronix.app.networking.LicenseActionResult(false, it.message ?: "License deactivate failed.") }
            reloadLicense(device)
            onResult(result)
        }
    }

    /**
     * A failed status call leaves the previous licence values in place.
     */
    private suspend fun reloadLicense(device: String) {
        runCatching { deps.licenseService.status(device) }.getOrNull()?.let { status ->
            licenseStatus = status
            backendEntitled = status.hasLicense
            licenseKey = status.licenseKey
            // Recomputed from both entitlements, so losing one does not hide the other.
            isPro = CrossPlatformParityPolicy.hasProEntitlement(storeEntitled, backendEntitled)
        }
    }

    /** Runs onAllowed for the first provider, or for any with Pro; otherwise shows the paywall. */
    fun tryAddProvider(onAllowed: () -> Unit) {
        // The first provider is always allowed; more need Pro.
        if (providers.value.isEmpty() || isPro) onAllowed() else showPaywall = true
    }

    fun requestAddProviderSheet() {
        tryAddProvider { showAddProviderSheet = true }
    }

    /**
     * Runs as a manual check, so the modal stays open to show the result.
     */
    fun retryValidation() {
        viewModelScope.launch { checkConnections(startup = false) }
    }

    /**
     * providers.value can still be empty before the flow's first emission, so the repository is
     * read instead. Modal rule: startup with issues opens it unless disabled; a manual retry opens
     * it on issues and otherwise leaves it as it was.
     */
    private suspend fun checkConnections(startup: Boolean) {
        val all = providers.value.ifEmpty { repository.getProviders().first() }
        isStartupConnectionCheck = startup
        isCheckingConnections = true
        setupState = ProviderSetupState.Authenticating
        // Providers are checked one after another, and a thrown check becomes an unauthorised
        // status carrying the error message.
        val results = all.map { provider ->
            runCatching { repository.checkProviderConnectionStatus(provider) }.fold(
                onSuccess = { status ->
                    ProviderConnectionStatus(provider.id, provider.name, provider.sourceKind, status.isAuthorized, status.activeConnections, status.maxConnections, status.status)
                },
                onFailure = { ProviderConnectionStatus(provider.id, provider.name, provider.sourceKind, false, message = it.message.orEmpty()) },
            )
        }
        isCheckingConnections = false
        setupState = ProviderSetupState.Idle
        connectionAlerts = results.filter { it.hasIssue }
        // Every provider gets an entry, including healthy ones, keyed by id.
        providerHealth = results.associateBy { it.providerID }
        // A manual retry keeps the modal open to show the result; startup only opens it on issues.
        showConnectionModal = (connectionAlerts.isNotEmpty() && !(startup && startupConnectionModalDisabled)) || (!startup && showConnectionModal)
    }

    // Settings, licence and sync

    fun updateSettings(settings: SettingsEntity) {
        // Save and network apply share one runCatching; background scheduling and the cloud push
        // still run if they fail.
        viewModelScope.launch {
            runCatching {
                repository.updateSettings(settings)
                repository.applyNetworkSettings(settings)
            }
            // Scheduling happens only when the application is an AkiApplication.
            getApplication<Application>().let { (it as? AkiApplication)?.scheduleBackgroundRefresh(settings.refreshIntervalMinutes) }
            runCatching { repository.pushSettingsToCloud(DeviceIdentityManager.getOrCreateDeviceID(getApplication()), settings) }
        }
    }

    /**
     * Fire-and-forget; the favourites flow shows the change once it is stored.
     */
    fun setFavorite(channelID: String, isFavorite: Boolean) {
        viewModelScope.launch { runCatching { repository.setFavorite(channelID, isFavorite) } }
    }

    fun setMovieFavorite(movieID: String, isFavorite: Boolean) {
        viewModelScope.launch { runCatching { repository.setMovieFavorite(movieID, isFavorite) } }
    }

    fun setSeriesFavorite(seriesID: String, isFavorite: Boolean) {
        viewModelScope.launch { runCatching { repository.setSeriesFavorite(seriesID, isFavorite) } }
    }

    /**
     * Called with the store's state; once Pro, an open paywall is closed.
     */
    fun applyStoreEntitlement(active: Boolean) {
        storeEntitled = active
        isPro = CrossPlatformParityPolicy.hasProEntitlement(storeEntitled, backendEntitled)
        if (isPro) showPaywall = false
    }

    /** Syncs licence, providers, favourites, history, settings and watchlist; one run at a time. */
    fun triggerCloudSync() {
        // Returns without starting a second run while one is active.
        if (!deps.runStartupTasks || cloudSyncJob?.isActive == true) return
        cloudSyncJob = viewModelScope.launch {
            val device = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
            // Same update as reloadLicense, so licenseKey and isPro are current before the
            // watchlist is configured below.
            runCatching { deps.licenseService.status(device) }.getOrNull()?.let { status ->
                licenseStatus = status
                backendEntitled = status.hasLicense
                licenseKey = status.licenseKey
                isPro = CrossPlatformParityPolicy.hasProEntitlement(storeEntitled, backendEntitled)
            }
            // Sources restored from the cloud arrive with an empty cache.
            if (runCatching { repository.pullMergeAndPushProviders(device) }.getOrDefault(0) > 0) {
                // Only providers whose cache is still empty are fetched; others are left alone.
                repository.getProviders().first().forEach { runCatching { loadIfEmpty(it) } }
                loadEPG()
            }
            // The pull-and-merge runs before the two-way sync.
            runCatching { repository.pullAndMergeFavorites(device) }
            runCatching { repository.syncFavoritesWithCloud(device) }
            runCatching {
                // Cloud entries newer than the local row (or with none) join the local history.
                repository.pullHistoryFromCloud(device).forEach { item ->
                    if (CrossPlatformParityPolicy.shouldAcceptRemoteHistory(repository.historyItem(item.id)?.lastPlayedAt, item.timestamp)) {
                        repository.addToHistory(item.id, item.name, item.streamURL, item.thumbnailURL, item.resumeSeconds, item.parentId, item.contentType)
                    }
                }
            }
            // Local history, now holding the accepted remote entries, is synced back.
            runCatching { repository.syncHistoryWithCloud(device) }
            // A failed pull gives null, and settings stay as they are.
            runCatching { repository.pullSettingsFromCloud(device) }.getOrNull()?.let { remote ->
                runCatching { repository.updateSettings(remote) }
                repository.applyNetworkSettings(remote)
                // Only a changed interval is scheduled again: each update leaves WorkManager an older generation that stops the next run.
                (getApplication<Application>() as? AkiApplication)?.takeIf { it.scheduledRefreshIntervalMinutes != remote.refreshIntervalMinutes }
                    ?.scheduleBackgroundRefresh(remote.refreshIntervalMinutes)
            }
            // The watchlist is configured with this run's licence before the catalogue is
            // published.
            runCatching {
                val watchlist = WatchlistCloudSync.get(getApplication())
                watchlist.configure(device, licenseKey, isPro)
                watchlist.publishCatalog(movies, series)
            }
        }
    }

    /**
     * Stops the monitor only if it was created, then releases the player before the superclass
     * clears.
     */
    override fun onCleared() {
        if (connectionMonitorLazy.isInitialized()) connectionMonitor.stop()
        playerSession.release()
        super.onCleared()
    }
}
