/*
 * Confirms a pending watchlist request through the assistant engine using its confirmation token,
 * shows the engine's message, clears the prepared, selection and results state, then asks cloud
 * sync to run. The busy flag is set for the whole call and always reset; on any failure the
 * earlier state is kept and only a retry message is shown.
 */
package com.norronix.app.assistant

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norronix.app.watchlist.WatchlistCloudSync
import org.json.JSONObject

internal suspend fun confirmSelection(
    engine: AssistantWatchlistEngine,
    context: Context,
    confirmation: JSONObject,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    prepared: MutableState<JSONObject?>,
    selection: MutableState<JSONObject?>,
    results: MutableState<JSONObject?>,
) {
    busy.value = true
    try {
        val outcome = engine.confirm(
            context.packageName,
            confirmation.getString("confirmationToken"),
            true,
        )
        message.value = outcome.getString("message")
        // Clearing all three states after success sends the screen back to a fresh search.
        prepared.value = null
        selection.value = null
        results.value = null
        WatchlistCloudSync.get(context).requestSync()
    } catch (_: Exception) {
        message.value = "Could not confirm this request. Search again or check your watchlist before retrying."
    } finally {
        busy.value = false
    }
}
