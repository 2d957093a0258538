// Test stand-in plumbing, not part of the app and not rebuilt into it: the small loopback HTTP server
// that IptvStubServer (stand-in for the provider's IPTV server) and BackendStubServer (stand-in for
// the app's own backend) share. Start either one as their own header says.
package com.norronix.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Listens on 127.0.0.1 only; port 0 takes a free port, read back from [port] after [start]. */
abstract class StubHttpServer(private val requestedPort: Int) : AutoCloseable {
    /** [path] is the raw (still percent-encoded) path. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val body: String)
    class Reply(val status: Int, val body: ByteArray, val type: String)

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("server not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    protected abstract fun handle(call: Call): Reply

    @Synchronized
    open fun start(): StubHttpServer {
        if (server != null) return this
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/") { exchange ->
            val reply = try {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                handle(Call(exchange.requestMethod, exchange.requestURI.rawPath, query, exchange.requestHeaders, body))
            } catch (e: Exception) {
                text(500, "stub error: ${e.message}")
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            val noBody = exchange.requestMethod == "HEAD" || reply.body.isEmpty()
            exchange.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
            if (!noBody) exchange.responseBody.use { it.write(reply.body) }
            exchange.close()
        }
        pool = Executors.newCachedThreadPool().also { http.executor = it }
        http.start()
        server = http
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    override fun close() = stop()
}

internal fun text(status: Int, body: String, type: String = "text/plain; charset=utf-8") =
    StubHttpServer.Reply(status, body.toByteArray(), type)

internal fun json(element: JsonElement, status: Int = 200) =
    StubHttpServer.Reply(status, element.toString().toByteArray(), "application/json; charset=utf-8")

/** Builds JSON from Kotlin values: strings, numbers, booleans, null, lists and JSON elements. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to jsonOf(it.second) })

internal fun jsonOf(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::jsonOf))
    else -> JsonPrimitive(value.toString())
}
