/*
 * Wraps another okhttp resolver, by default the system one, and keeps its answers in a concurrent
 * map keyed by hostname.
 */
package com.norronix.app.networking

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * Resolves each hostname once per instance and reuses the answer, so every request of one portal
 * session goes to the same addresses.
 */
class SessionCachedDns(private val delegate: Dns = Dns.SYSTEM) : Dns {
    private val cache = ConcurrentHashMap<String, List<InetAddress>>()

    /**
     * A lookup that throws stores nothing, so that hostname is tried again on the next call.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        cache[hostname] ?: delegate.lookup(hostname).also { cache[hostname] = it }
}
