/*
 * Builds watchlist entries from movies and series with stable identities, and decides when two
 * entries refer to the same work. create checks the input, cleans the title, language and provider
 * ids, and hashes either an explicit work id or the normalized title and year into the id. The
 * from overloads work out a year and a catalog work id before passing them to create. matches
 * checks kind first, then shared provider ids, then conflicting canonical ids, and finally the
 * aliases.
 */
package com.norronix.app.watchlist

import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import java.security.MessageDigest
import java.text.Normalizer

data class WatchlistEntry(
    val id: String,
    val title: String,
    val kind: String,
    val year: Int?,
    val posterURL: String?,
    val preferredLanguage: String?,
    val providerItemIDs: List<String>,
    val addedAt: Long,
    val identityAliases: List<String> = listOf(id),
    val canonicalWorkID: String? = null,
) {
    /**
     * The order of checks matters: a shared provider item id returns true before the canonical-id
     * conflict is looked at, so such entries match even when their canonical ids differ.
     */
    fun matches(other: WatchlistEntry): Boolean {
        if (kind != other.kind) return false
        if (providerItemIDs.any { other.providerItemIDs.contains(it) }) return true
        val thisCanonical = canonicalWorkID
        val otherCanonical = other.canonicalWorkID
        // Two non-null, different canonical ids rule out a match; if either side is null, the
        // aliases decide.
        if (thisCanonical != null && otherCanonical != null && thisCanonical != otherCanonical) {
            return false
        }
        // Adding id covers alias lists that leave it out, and comparing with other.id does the
        // same for the other entry.
        return (identityAliases + id).any { value ->
            value in other.identityAliases || value == other.id
        }
    }

    companion object {
        fun create(
            title: String,
            kind: String,
            year: Int? = null,
            posterURL: String? = null,
            preferredLanguage: String? = null,
            providerItemIDs: List<String> = emptyList(),
            canonicalWorkID: String? = null,
            addedAt: Long = System.currentTimeMillis(),
        ): WatchlistEntry {
            // Any kind other than exactly "movie" or "series" makes require throw
            // IllegalArgumentException.
            require(kind == "movie" || kind == "series")
            // A title made only of punctuation, accents or bracket tags such as "(2020)"
            // normalizes to empty and is rejected.
            require(title.isNotBlank() && normalizedTitle(title).isNotEmpty())
            // A blank or whitespace-only work id becomes null, so the title-and-year identity is
            // used instead.
            val explicitWorkID = canonicalWorkID?.trim()?.takeIf { it.isNotEmpty() }
            // The id is a hash of the kind plus either the explicit work id or the normalized title and year.
            val identity = explicitWorkID?.let { "canonical|$it" }
                ?: "catalog|${normalizedTitle(title)}|${year ?: ""}"
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
            // characters.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$kind|$identity".toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // identityAliases keeps its default, so it holds only the new id.
            return WatchlistEntry(
                id = "watchlist-v1|$digest",
                title = title.trim(),
                kind = kind,
                year = year,
                posterURL = posterURL,
                preferredLanguage = cleanLanguage(preferredLanguage),
                providerItemIDs = providerItemIDs.distinct().sorted(),
                addedAt = addedAt,
                canonicalWorkID = explicitWorkID,
            )
        }

        /**
         * The year comes from movie.year, then the release date, then a bracketed year in the
         * name, and the same year goes into the work id.
         */
        fun from(movie: Movie) = create(
            title = movie.name,
            kind = "movie",
            year = releaseYear(movie.year) ?: releaseYear(movie.releaseDate) ?: titleYear(movie.name),
            posterURL = movie.posterURL,
            providerItemIDs = listOf(movie.id),
            canonicalWorkID = catalogWorkID(
                title = movie.name,
                kind = "movie",
                year = releaseYear(movie.year) ?: releaseYear(movie.releaseDate) ?: titleYear(movie.name),
                summary = movie.summary,
                providerItemID = movie.id,
            ),
        )

        /**
         * Series take their year only from a bracketed year in the name.
         */
        fun from(series: Series) = create(
            title = series.name,
            kind = "series",
            year = titleYear(series.name),
            posterURL = series.coverURL,
            providerItemIDs = listOf(series.id),
            canonicalWorkID = catalogWorkID(
                title = series.name,
                kind = "series",
                year = titleYear(series.name),
                summary = series.summary,
                providerItemID = series.id,
            ),
        )

        // Prefers a hash of the description; falls back to a hash of the provider item id.
        fun catalogWorkID(
            title: String,
            kind: String,
            year: Int?,
            summary: String?,
            providerItemID: String? = null,
        ): String? {
            // The summary is used only if it normalizes to something non-empty. Title, year and
            // summary are all normalized, so case, accents and spacing do not change the hash.
            summary?.takeIf { normalizedTitle(it).isNotEmpty() }?.let { normalizedSummary ->
                val value = "$kind|${normalizedTitle(title)}|${year ?: ""}|${normalizedTitle(normalizedSummary)}"
                return "catalog-description-v1:" + MessageDigest.getInstance("SHA-256")
                    .digest(value.toByteArray())
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }
            // Returns null when there is no usable summary and no non-empty provider id. create
            // then falls back to hashing the title.
            return providerItemID?.takeIf { it.isNotEmpty() }?.let { itemID ->
                "catalog-item-v1:" + MessageDigest.getInstance("SHA-256")
                    .digest("$kind|$itemID".toByteArray())
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }
        }

        fun cleanLanguage(value: String?): String? =
            value?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Reads the first four characters: "2019-05-01" gives 2019, while "abc" or "1799" give
         * null.
         */
        fun releaseYear(value: String?): Int? = value?.take(4)?.toIntOrNull()
            ?.takeIf { it in 1800 until 2200 }

        /**
         * Only four-digit years from 1800 to 2199 inside brackets count, and the first match wins:
         * "Dune (2021)" gives 2021.
         */
        fun titleYear(title: String): Int? =
            Regex("[\\(\\[]((?:18|19|20|21)\\d{2})[\\)\\]]").find(title)
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()

        fun normalizedTitle(title: String): String {
            // NFD splits accents off so the \p{M} step can remove them. Tags are removed only
            // inside brackets, so "Amélie (2001) [HD]" becomes "amelie".
            return Normalizer.normalize(title, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
                .replace(
                    Regex(
                        "[\\(\\[]\\s*(?:(?:18|19|20|21)\\d{2}|4k|uhd|fhd|hd|sd|" +
                            "1080p|720p|2160p|english|hindi|french|spanish|arabic|" +
                            "en|hi|fr|es|ar)\\s*[\\)\\]]",
                    ),
                    " ",
                )
                .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
                .trim()
        }
    }
}
