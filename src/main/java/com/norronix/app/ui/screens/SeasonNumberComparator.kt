/*
 * Orders seasons ascending by seasonNumber, so sorting puts season 1 before season 2.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Season

internal class SeasonNumberComparator : Comparator<Season> {
    override fun compare(o1: Season, o2: Season): Int = compareValues(o1.seasonNumber, o2.seasonNumber)
}
