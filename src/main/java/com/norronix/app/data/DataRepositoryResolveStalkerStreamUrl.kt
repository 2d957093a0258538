package com.norronix.app.data

import android.net.Uri
import com.norronix.app.networking.SessionCachedDns
import com.norronix.app.networking.StalkerPortalService

private suspend fun DataRepository.resolveStalkerStreamUrl(rawUrl: String): String {
    // Other URLs, missing parts and any error all return the raw URL unchanged.
    if (!rawUrl.startsWith("norronix-stalker://", ignoreCase = true)) return rawUrl
    return try {
        val uri = Uri.parse(rawUrl)
        val providerId = uri.host ?: return rawUrl
        val segs = uri.pathSegments
        // A missing kind defaults to live_channel, and a missing entry ID or cmd becomes empty.
        val kind = segs.getOrNull(0) ?: "live_channel"
        val entryId = segs.getOrNull(1) ?: ""
        val cmd = uri.getQueryParameter("cmd") ?: ""

        val provider = dao.getProviderById(providerId) ?: return rawUrl
        // Each resolution gets its own SessionCachedDns.
        val svc = StalkerPortalService(credentialStore ?: return rawUrl,
            httpClient.newBuilder()
                .dns(SessionCachedDns())
                .build())
        svc.resolvePlaybackURL(providerId, provider.endpoint, kind, entryId, cmd)
    } catch (e: Exception) {
        android.util.Log.e("AkiData", "Error resolving Stalker stream URL", e)
        rawUrl
    }
}
