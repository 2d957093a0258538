/*
 * Declines a prepared watchlist action, if there is one, by confirming its token with false, then
 * closes. With nothing prepared it closes at once, and onClose runs either way.
 */
package com.norronix.app.assistant

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun cancelPreparedAndClose(
    engine: AssistantWatchlistEngine,
    context: Context,
    preparedState: MutableState<JSONObject?>,
    onClose: () -> Unit,
) {
    val prepared = preparedState.value ?: return onClose()
    // The outcome is ignored; the flow closes either way.
    runCatching {
        // Passes false where confirmSelection passes true; with nothing prepared, confirm is never
        // called.
        engine.confirm(context.packageName, prepared.getString("confirmationToken"), false)
    }
    onClose()
}
