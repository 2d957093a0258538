/*
 * Returns a movie's id, for use as a (Movie) -> String selector.
 */
package com.norronix.app.networking

import com.norronix.app.models.Movie

internal object MovieIdSelector : (Movie) -> String {
    override fun invoke(item: Movie): String = item.id
}
