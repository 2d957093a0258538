/*
 * Pairs a language name with the evidence for it.
 */
package com.norronix.app.watchlist

data class WatchlistLanguageOption(
    val name: String,
    val evidence: WatchlistLanguageEvidence,
)
