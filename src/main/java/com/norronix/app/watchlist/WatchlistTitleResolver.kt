package com.norronix.app.watchlist

import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import java.util.Locale

/**
 * Matches typed titles against the provider catalogue. Catalogue titles with the same entry id
 * (the same work offered by several providers) become one candidate, in catalogue order.
 */
class WatchlistTitleResolver(titles: List<WatchlistCatalogTitle>) {

    constructor(movies: List<Movie>, series: List<Series>) :
        this(movies.map(WatchlistCatalogTitle::from) + series.map(WatchlistCatalogTitle::from))

    val candidates: List<WatchlistTitleCandidate> = titles.groupBy { it.entry.id }.values.map { same ->
        val first = same.first()
        WatchlistTitleCandidate(
            first.entry.copy(providerItemIDs = same.flatMap { it.entry.providerItemIDs }.distinct().sorted()),
            same.firstNotNullOfOrNull { it.summary },
            same.flatMap { it.languages }.distinct()
        )
    }

    /**
     * Exact normalized-title matches win; otherwise titles containing the typed words are offered.
     * A language tag in the typed title ("Dune [Hindi]") becomes the preferred language.
     */
    fun resolve(title: String, year: Int? = null, kind: String? = null, preferredLanguage: String? = null): WatchlistTitleResolution {
        val query = WatchlistTitleQuery(title, year, kind, preferredLanguage ?: labelLanguages(title).firstOrNull()?.name)
        val normalized = WatchlistEntry.normalizedTitle(title)
        if (normalized.isEmpty()) return WatchlistTitleResolution(query, emptyList(), false)
        val eligible = candidates.filter { (kind == null || it.entry.kind == kind) && (year == null || it.entry.year == year) }
        val exact = eligible.filter { WatchlistEntry.normalizedTitle(it.entry.title) == normalized }
        if (exact.isNotEmpty()) return WatchlistTitleResolution(query, exact, true)
        return WatchlistTitleResolution(query, eligible.filter { WatchlistEntry.normalizedTitle(it.entry.title).contains(normalized) }, false)
    }

    companion object {
        private val labelTag = Regex(
            "(?i)(?:[\\(\\[]\\s*(english|hindi|french|spanish|arabic|en|hi|fr|es|ar)\\s*[\\)\\]]|" +
                "^\\s*(english|hindi|french|spanish|arabic|en|hi|fr|es|ar)\\s*[|:])"
        )

        /** "en", "EN" and "english" give "English"; other values come back trimmed and capitalised. */
        fun languageName(value: String): String {
            val trimmed = value.trim()
            val code = trimmed.lowercase(Locale.ROOT)
            if (code.length in 2..3 && code.all { it in 'a'..'z' }) {
                Locale(code).getDisplayLanguage(Locale.ENGLISH)
                    .takeIf { it.isNotEmpty() && it.lowercase(Locale.ROOT) != code }
                    ?.let { return it }
            }
            return trimmed.replaceFirstChar { it.titlecase(Locale.ENGLISH) }
        }

        /** Language tags in a provider's title, such as "[Hindi]", "(EN)" or a leading "FR|". */
        fun labelLanguages(name: String): List<WatchlistLanguageOption> =
            labelTag.findAll(name)
                .map { match -> languageName(match.groupValues[1].ifEmpty { match.groupValues[2] }) }
                .distinct()
                .map { WatchlistLanguageOption(it, WatchlistLanguageEvidence.PROVIDER_LABEL) }
                .toList()
    }
}
