/*
 * Orders episodes ascending by episodeNumber, so sorting puts episode 1 before episode 2.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Episode

internal class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(o1: Episode, o2: Episode): Int = compareValues(o1.episodeNumber, o2.episodeNumber)
}
