/*
 * Serves system app-function calls for a watchlist. Each request runs in its own coroutine and is
 * refused while the device or user is locked. It is then routed by function identifier to search,
 * prepare or confirm on a shared engine, and prepare and confirm also receive the calling package.
 * The engine's JSON result goes back as the return-value string of a generic document, and an
 * "added" status also asks for a cloud sync. Bad parameters become invalid-argument errors,
 * cancellation a cancelled error, and any other exception an unknown error.
 */
package com.norronix.app.assistant

import android.app.KeyguardManager
import android.app.appfunctions.AppFunctionException
import android.app.appfunctions.AppFunctionService
import android.app.appfunctions.ExecuteAppFunctionRequest
import android.app.appfunctions.ExecuteAppFunctionResponse
import android.app.appsearch.GenericDocument
import android.content.pm.SigningInfo
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.os.UserManager
import com.norronix.app.watchlist.WatchlistCloudSync
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class WatchlistAppFunctionService : AppFunctionService() {

    /**
     * The SupervisorJob keeps one failing request from cancelling the other requests running in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        callingPackage: String,
        signingInfo: SigningInfo,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<ExecuteAppFunctionResponse, AppFunctionException>
    ) {
        val job = scope.launch {
            try {
                // The lock check runs before any parameter is read, so a malformed request on a
                // locked device still gets ERROR_DENIED.
                if (getSystemService(KeyguardManager::class.java)!!.isDeviceLocked ||
                    !getSystemService(UserManager::class.java)!!.isUserUnlocked
                ) {
                    callback.onError(AppFunctionException(AppFunctionException.ERROR_DENIED, "Unlock your phone to use your NorroNix watchlist."))
                    return@launch
                }

                val engine = AssistantWatchlistEngine.get(this@WatchlistAppFunctionService)
                val parameters = request.parameters
                val result: JSONObject = when (request.functionIdentifier) {
                    SEARCH -> {
                        // Offset is optional and may carry at most one value; it defaults to 0.
                        val offsets = parameters.getPropertyLongArray("offset")
                        require(offsets == null || offsets.size == 1)
                        val offset = offsets?.singleOrNull() ?: 0L
                        // The range is checked before toInt so that a value such as 3000000000 is
                        // rejected instead of wrapping to a negative Int; require without a
                        // message reports "Failed requirement.".
                        require(offset in 0..Int.MAX_VALUE)
                        engine.search(
                            title = parameters.stringProperty("title")!!,
                            offset = offset.toInt()
                        )
                    }
                    // Only preferredLanguage is optional here and may reach the engine as null.
                    PREPARE -> engine.prepare(
                        caller = callingPackage,
                        revision = parameters.stringProperty("catalogRevision")!!,
                        candidateID = parameters.stringProperty("candidateID")!!,
                        preferredLanguage = parameters.stringProperty("preferredLanguage", required = false)
                    )
                    CONFIRM -> {
                        val confirmed = parameters.getPropertyBooleanArray("confirmed")
                        // A missing answer or more than one answer is rejected; there is no
                        // default.
                        require(confirmed != null && confirmed.size == 1) { "An explicit confirmation answer is required." }
                        engine.confirm(
                            caller = callingPackage,
                            token = parameters.stringProperty("confirmationToken")!!,
                            confirmed = confirmed[0]
                        )
                    }
                    else -> {
                        // An unknown identifier reports not found and returns, so no result is
                        // sent.
                        callback.onError(AppFunctionException(AppFunctionException.ERROR_FUNCTION_NOT_FOUND, "Unknown watchlist function."))
                        return@launch
                    }
                }
                // If the system cancelled while the engine was working, this throws
                // CancellationException, and the caller gets a cancelled error instead of a
                // result.
                ensureActive()
                callback.onResult(
                    ExecuteAppFunctionResponse(
                        GenericDocument.Builder<GenericDocument.Builder<*>>("", "", "NorroNixWatchlistResult")
                            .setPropertyString(ExecuteAppFunctionResponse.PROPERTY_RETURN_VALUE, result.toString())
                            .build()
                    )
                )
                // Sync runs only after the result is delivered, and runCatching keeps a sync
                // failure from reaching the catch blocks and sending a second callback.
                if (result.optString("status") == "added") {
                    runCatching { WatchlistCloudSync.get(this@WatchlistAppFunctionService).requestSync() }
                }
            } catch (_: CancellationException) {
                callback.onError(AppFunctionException(AppFunctionException.ERROR_CANCELLED, "Request interrupted. Check your watchlist before retrying."))
            } catch (exception: IllegalArgumentException) {
                callback.onError(AppFunctionException(AppFunctionException.ERROR_INVALID_ARGUMENT, exception.message ?: "Check the watchlist parameters and search again."))
            } catch (_: Exception) {
                callback.onError(AppFunctionException(AppFunctionException.ERROR_APP_UNKNOWN_ERROR, "Open NorroNix to refresh your catalog, then search again."))
            }
        }
        // System cancellation cancels only this request's coroutine.
        cancellationSignal.setOnCancelListener { job.cancel() }
    }

    override fun onDestroy() {
        // Cancels every request still running, and each one then reports ERROR_CANCELLED if it
        // reaches a cancellation point.
        scope.cancel()
        super.onDestroy()
    }

    // Reads a single-valued string parameter; rejects multiple values, missing or blank required values
    // and values longer than 1000 characters.
    private fun GenericDocument.stringProperty(name: String, required: Boolean = true): String? {
        val values = getPropertyStringArray(name)
        require(values == null || values.size == 1) { "Provide one $name." }
        val value = values?.singleOrNull()
        if (required) {
            // When the parameter is not required, an empty or blank value passes through
            // unchanged.
            require(!value.isNullOrBlank()) { "$name is required." }
        }
        // The length limit also applies to optional values.
        require(value == null || value.length <= 1000)
        return value
    }

    companion object {
        /**
         * Each identifier is this prefix plus a function name, and the when above matches the full
         * string exactly.
         */
        private const val PREFIX = "com.norronix.app.assistant.WatchlistAppFunctionService#"
        const val SEARCH = "${PREFIX}searchWatchlistTitles"
        const val PREPARE = "${PREFIX}prepareWatchlistAddition"
        const val CONFIRM = "${PREFIX}confirmWatchlistAddition"
    }
}
