/*
 * Synchronizes one provider's Stalker portal catalog in six ordered steps: load stored
 * credentials, do a handshake for a token, fetch live, movie and series categories, then live
 * channels, then paginated movies and series. Each step's lists feed the later ones and the
 * snapshots. The optional callback gets a partial snapshot after the channels, more during each
 * paginated fetch through the two progress classes, and a final one at the end. Null is returned
 * only when no credentials are stored; any other completed run returns the final snapshot.
 */
package com.norronix.app.networking

import android.util.Log
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import kotlinx.coroutines.CoroutineScope

internal class FetchCatalogSync(
    private val providerID: String,
    private val portalURL: String,
    private val service: StalkerPortalService,
    private val onProgressSnapshot: (suspend (CatalogSnapshot) -> Unit)?
) : suspend (CoroutineScope) -> CatalogSnapshot? {
    /**
     * Steps run one after another in the caller's coroutine, each awaiting the previous one,
     * because later steps need the category lists and the snapshots need earlier results.
     */
    override suspend fun invoke(scope: CoroutineScope): CatalogSnapshot? {
        Log.i("AkiStalker", "Starting Stalker catalog synchronization for provider=$providerID portal=$portalURL")

        // Checked before any network call, so a provider without stored credentials causes no
        // request at all.
        val credentials = service.credentialStore.loadStalkerCredentials(providerID)
        if (credentials == null) {
            Log.e("AkiStalker", "Missing credentials for Stalker provider $providerID")
            return null
        }

        // Every action below goes to this normalized endpoint, not to portalURL as given.
        val apiEndpoint = StalkerPortalService.normalizePortalEndpoint(portalURL)
        Log.i("AkiStalker", "Normalized portal URL to API endpoint: $apiEndpoint (MAC=${credentials.macAddress})")

        // A null token does not stop the sync; it is passed unchanged to every executeAction and
        // paginated fetch.
        val token = service.ensureHandshake(providerID, apiEndpoint, credentials.macAddress)
        Log.i("AkiStalker", "Handshake completed for provider=$providerID token=${if (token != null) "acquired" else "none"}")

        // Step 1: Load Live TV Categories
        Log.i("AkiStalker", "Step 1/6: Fetching Live TV Categories (itv/get_genres)...")
        // Steps 1 to 4 turn any exception into an empty list, so one broken endpoint still lets
        // the remaining steps run; errors such as running out of memory end the sync.
        val liveGroups = try {
            val liveCategoriesEnvelope = service.executeAction(apiEndpoint, credentials.macAddress, token, "itv", "get_genres")
            // Live categories are parsed with no idPrefix, unlike the movie and series categories
            // in steps 2 and 3; only id and name are kept.
            service.parseCategories(liveCategoriesEnvelope).map { c -> ChannelGroup(id = c.id, name = c.name) }
        } catch (e: Exception) {
            Log.w("AkiStalker", "Step 1/6: Could not fetch Live TV Categories: ${e.message}")
            emptyList<ChannelGroup>()
        }
        Log.i("AkiStalker", "Step 1/6 Complete: Parsed ${liveGroups.size} Live TV Categories.")
        // System.gc only requests a collection between steps; the runtime may ignore it, and
        // results do not depend on it.
        System.gc()

        // Step 2: Load Movie Categories
        Log.i("AkiStalker", "Step 2/6: Fetching VOD Movie Categories (vod/get_categories)...")
        val movieCategories = try {
            val movieCategoriesEnvelope = service.executeAction(apiEndpoint, credentials.macAddress, token, "vod", "get_categories")
            service.parseCategories(movieCategoriesEnvelope, idPrefix = "vod_cat_").map { c -> ChannelGroup(id = c.id, name = c.name) }
        } catch (e: Exception) {
            Log.w("AkiStalker", "Step 2/6: Could not fetch VOD Movie Categories: ${e.message}")
            emptyList<ChannelGroup>()
        }
        Log.i("AkiStalker", "Step 2/6 Complete: Parsed ${movieCategories.size} Movie Categories.")
        System.gc()

        // Step 3: Load Series Categories
        Log.i("AkiStalker", "Step 3/6: Fetching Series Categories (series/get_categories)...")
        val seriesCategories = try {
            val seriesCategoriesEnvelope = service.executeAction(apiEndpoint, credentials.macAddress, token, "series", "get_categories")
            service.parseCategories(seriesCategoriesEnvelope, idPrefix = "series_cat_").map { c -> ChannelGroup(id = c.id, name = c.name) }
        } catch (e: Exception) {
            Log.w("AkiStalker", "Step 3/6: Could not fetch Series Categories: ${e.message}")
            emptyList<ChannelGroup>()
        }
        Log.i("AkiStalker", "Step 3/6 Complete: Parsed ${seriesCategories.size} Series Categories.")
        System.gc()

        // The lists are joined in the order live, movie, series, and distinctBy keeps the first
        // group for each id. For example, if a live category and a movie category both had id "5",
        // only the live one stays in allGroups, while movieCategories still holds its own entry.
        val allGroups = (liveGroups + movieCategories + seriesCategories).distinctBy { it.id }

        // Step 4: Load Live TV Channels
        Log.i("AkiStalker", "Step 4/6: Fetching Live TV Channels (itv/get_all_channels)...")
        val channels = try {
            val channelsEnvelope = service.executeAction(apiEndpoint, credentials.macAddress, token, "itv", "get_all_channels")
            // Channels are fetched after all categories, so the partial snapshot emitted next
            // already holds every group.
            service.parseChannels(providerID, channelsEnvelope)
        } catch (e: Exception) {
            Log.w("AkiStalker", "Step 4/6: Could not fetch Live TV Channels: ${e.message}")
            emptyList<Channel>()
        }
        Log.i("AkiStalker", "Step 4/6 Complete: Parsed ${channels.size} Live TV Channels.")
        System.gc()

        // Emite snapshot parcial logo após carregar os canais
        onProgressSnapshot?.invoke(
            CatalogSnapshot(
                groups = allGroups,
                channels = channels,
                movieCategories = movieCategories,
                movies = emptyList(),
                seriesCategories = seriesCategories,
                series = emptyList()
            )
        )

        // Step 5: Load Movies (Paginated)
        Log.i("AkiStalker", "Step 5/6: Fetching VOD Movies across ${movieCategories.size} categories...")
        // Unlike steps 1 to 4, steps 5 and 6 have no try/catch. An exception from either leaves
        // invoke, so no final snapshot is built or emitted, and the last snapshot the callback saw
        // is a partial one. Progress snapshots from this step always have empty series.
        val movies = service.fetchPaginatedMovies(
            portalUrl = apiEndpoint,
            mac = credentials.macAddress,
            token = token,
            providerID = providerID,
            categories = movieCategories,
            onBatchUpdate = FetchCatalogMoviesProgress(
                onProgressSnapshot = onProgressSnapshot,
                allGroups = allGroups,
                channels = channels,
                movieCategories = movieCategories,
                seriesCategories = seriesCategories
            )
        )
        Log.i("AkiStalker", "Step 5/6 Complete: Parsed ${movies.size} total unique VOD Movies.")
        System.gc()

        // Step 6: Load Series (Paginated)
        Log.i("AkiStalker", "Step 6/6: Fetching VOD Series across ${seriesCategories.size} categories...")
        // Runs only after movies are complete, so each series progress snapshot includes the full
        // movie list from step 5.
        val series = service.fetchPaginatedSeries(
            portalUrl = apiEndpoint,
            mac = credentials.macAddress,
            token = token,
            providerID = providerID,
            categories = seriesCategories,
            onBatchUpdate = FetchCatalogSeriesProgress(
                onProgressSnapshot = onProgressSnapshot,
                allGroups = allGroups,
                channels = channels,
                movieCategories = movieCategories,
                movies = movies,
                seriesCategories = seriesCategories
            )
        )
        Log.i("AkiStalker", "Step 6/6 Complete: Parsed ${series.size} total unique Series.")
        System.gc()

        // Uses the same group, channel and category lists as the partial snapshots, now with
        // movies and series filled in.
        val finalSnapshot = CatalogSnapshot(
            groups = allGroups,
            channels = channels,
            movieCategories = movieCategories,
            movies = movies,
            seriesCategories = seriesCategories,
            series = series
        )

        // The callback receives the completed catalog as well as the caller, so a listener that
        // only watches snapshots also ends on the full result.
        onProgressSnapshot?.invoke(finalSnapshot)
        return finalSnapshot
    }
}

/**
 * Runs FetchCatalogSync in the caller's scope. Missing credentials, its only null result, are
 * thrown like the other Stalker calls do.
 */
internal suspend fun CoroutineScope.fetchCatalogSnapshot(
    providerID: String,
    portalURL: String,
    service: StalkerPortalService,
    onProgressSnapshot: (suspend (CatalogSnapshot) -> Unit)?
): CatalogSnapshot =
    FetchCatalogSync(providerID, portalURL, service, onProgressSnapshot).invoke(this)
        ?: throw IllegalStateException("Missing credentials for Stalker provider $providerID")
