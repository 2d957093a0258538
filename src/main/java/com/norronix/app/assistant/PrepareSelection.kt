/*
 * Asks the engine to prepare the chosen result using the current results' catalog revision and the
 * selected language, and stores the engine's answer in prepared. Busy is set for the call and
 * always reset.
 */
package com.norronix.app.assistant

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun prepareSelection(
    engine: AssistantWatchlistEngine,
    context: Context,
    selected: JSONObject,
    busy: MutableState<Boolean>,
    results: MutableState<JSONObject?>,
    language: MutableState<String>,
    prepared: MutableState<JSONObject?>,
    message: MutableState<String?>,
    selection: MutableState<JSONObject?>,
) {
    busy.value = true
    try {
        val next = engine.prepare(context.packageName, results.value!!.getString("catalogRevision"), selected.getString("id"), language.value)
        prepared.value = next
    } catch (_: Exception) {
        message.value = "The catalog changed. Search again before saving."
        // On failure only the selection is dropped; the results stay on screen so the user can
        // search again.
        selection.value = null
    } finally {
        busy.value = false
    }
}
