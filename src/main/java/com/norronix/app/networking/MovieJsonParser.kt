/*
 * Wraps StalkerPortalService.parseMovies as a (JsonElement) -> List<Movie> function, with the
 * provider ID bound at construction.
 */
package com.norronix.app.networking

import com.norronix.app.models.Movie
import kotlinx.serialization.json.JsonElement

internal class MovieJsonParser(
    private val service: StalkerPortalService,
    private val providerID: String
) : (JsonElement) -> List<Movie> {
    override fun invoke(it: JsonElement): List<Movie> = service.parseMovies(providerID, it)
}
