/*
 * Names the kinds of evidence that back a language option.
 */
package com.norronix.app.watchlist

enum class WatchlistLanguageEvidence { VERIFIED, PROVIDER_LABEL }
