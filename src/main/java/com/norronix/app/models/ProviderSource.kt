/*
 * Closed set of provider configurations: because the class is sealed, a when over ProviderSource
 * can cover Xtream, Stalker, M3U and XMLTV exhaustively without an else branch.
 */
package com.norronix.app.models

sealed class ProviderSource {
    data class Xtream(
        val baseURL: String,
        val username: String,
        val password: String
    ) : ProviderSource()

    data class Stalker(
        val portalURL: String,
        val providerID: String
    ) : ProviderSource()

    /**
     * M3U and XMLTV each carry only a location string.
     */
    data class M3U(
        val location: String
    ) : ProviderSource()

    data class XMLTV(
        val location: String
    ) : ProviderSource()
}
