// Test stand-in for the app's own backend (the real one can't be had here); it is not part of the app
// and not rebuilt into it. It listens on 127.0.0.1 and serves every route under the path the app uses
// after its base `<host>/api`, so the app's base URL is `http://127.0.0.1:PORT/api`:
//   GET|POST /api/v1/sync/providers/{device}  data/DataRepository.kt (pullMergeAndPushProviders, pushProvidersToCloud)
//   GET|POST /api/v1/sync/favorites/{device}  data/DataRepository.kt
//   GET|POST /api/v1/sync/history/{device}    data/DataRepository.kt
//   GET|POST /api/v1/sync/settings/{device}   data/AkiDataMedia.kt (pullSettingsFromCloudWork, pushSettingsToCloudWork)
//            Each stores the pushed document ({"providers"|"favorites"|"history"|"settings": ...}) per device in
//            memory and returns the last one, or an empty one.
//   GET  /api/v1/license/status/{device}, POST /api/v1/license/activate|deactivate   networking/BackendLicenseService.kt
//            Always refuses: no licence exists, and nothing can link one.
//   POST /api/v1/playback/sessions/{device}, /api/v1/playback/usage/{device}   networking/PlaybackConnectionMonitor.kt
//   POST /api/v1/watchlist/sync/{device}, /api/v1/watchlist/catalog/{device}   watchlist/WatchlistCloudSync.kt
//   POST /api/v1/epg/providers/{providerId}/insights   ui/screens/BackendInsightsLoader.kt (ProviderInsightsController)
//            These are Pro features that need a licence: since no licence key or device is ever licensed, they
//            answer as for an unlicensed account (403, or 401 for a bearer key).
//   GET  /api/v1/app-update?platform=&version=&build=   update/AppUpdatePrompt.kt (UpdateNotice): "current" unless
//            [release] is set to a newer build.
// Every request is kept in [received] for tests to inspect.
// Start in a test:  val backend = BackendStubServer().apply { start() }; ... "${backend.baseUrl}/api" ...; backend.stop()
// By hand (from /work/main, after test-compile):
//   mvn -o -q dependency:build-classpath -Dmdep.outputFile=/tmp/cp.txt
//   java -cp target/test-classes:$(cat /tmp/cp.txt) com.norronix.stubs.BackendStubServer [port=8081]
package com.norronix.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class BackendStubServer(port: Int = 0) : StubHttpServer(port) {
    /** The newest app release; when its build is above the caller's, the app is told to update. */
    data class Release(val version: String, val build: Long, val title: String, val message: String, val url: String, val required: Boolean = false)

    @Volatile var release: Release? = null
    val received: MutableList<Call> = CopyOnWriteArrayList()
    private val documents = ConcurrentHashMap<String, JsonObject>()

    override fun handle(call: Call): Reply {
        received += call
        if (!call.path.startsWith("/api/v1/")) return json(obj("error" to "not_found"), 404)
        val route = call.path.removePrefix("/api/v1/").split('/')
        val post = call.method == "POST"
        return when {
            route.size == 3 && route[0] == "sync" && route[1] in setOf("providers", "favorites", "history", "settings") -> {
                val key = "${route[1]}/${route[2]}"
                if (!post) return json(documents[key] ?: obj(route[1] to if (route[1] == "settings") obj() else emptyList<Any>()))
                val document = runCatching { Json.parseToJsonElement(call.body) as JsonObject }.getOrNull()
                    ?.takeIf { route[1] in it } ?: return json(obj("error" to "bad_request"), 400)
                documents[key] = document
                json(obj("ok" to true))
            }
            route.size == 3 && route[0] == "license" && route[1] == "status" && !post ->
                json(obj("has_license" to false, "license_key" to "", "devices_count" to 0))
            route.size == 2 && route[0] == "license" && post && route[1] == "activate" ->
                json(obj("success" to false, "message" to "This license key is not valid."), 403)
            route.size == 2 && route[0] == "license" && post && route[1] == "deactivate" ->
                json(obj("success" to false, "message" to "No license is linked to this device."), 403)
            route.size == 3 && route[0] == "playback" && route[1] in setOf("sessions", "usage") && post ->
                json(obj("error" to "license_required"), 403)
            route.size == 3 && route[0] == "watchlist" && route[1] in setOf("sync", "catalog") && post ->
                json(obj("error" to "license_required"), 401)
            route.size == 4 && route[0] == "epg" && route[1] == "providers" && route[3] == "insights" && post ->
                json(obj("error" to "pro_required"), 403)
            route == listOf("app-update") && !post -> {
                val build = call.query["build"]?.toLongOrNull() ?: return json(obj("error" to "build is required"), 400)
                val latest = release?.takeIf { it.build > build }
                    ?: return json(obj("status" to "current", "latest_version" to (release?.version ?: call.query["version"]), "latest_build" to (release?.build ?: build)))
                json(obj(
                    "status" to if (latest.required) "required" else "available", "latest_version" to latest.version,
                    "latest_build" to latest.build, "title" to latest.title, "message" to latest.message, "update_url" to latest.url,
                ))
            }
            else -> json(obj("error" to "not_found"), 404)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendStubServer(args.getOrNull(0)?.toInt() ?: 8081).start()
            println("Backend stand-in listening on ${server.baseUrl}/api")
        }
    }
}
