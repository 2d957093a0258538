package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.PlaybackHistoryEntity

internal class HomeHeroItem(
    private val viewModel: AkiViewModel,
    private val history: State<List<PlaybackHistoryEntity>>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C75@3306L56:HomeDashboardView.kt#gsrb26")
        // The body runs unless the changed flags match the skip pattern while the composer is
        // skipping; in that case the group is skipped whole.
        if ((changed and 0x51) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1909143557, changed, -1, "com.norronix.app.ui.screens.HomeDashboardView.<anonymous>.<anonymous>.<anonymous> (HomeDashboardView.kt:75)")
            }
            // history.value is read during composition, so this item recomposes when the history
            // state changes.
            HomeDashboardViewKt.MobileHomeHero(viewModel, history.value, composer, 72)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
