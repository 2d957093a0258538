package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norronix.app.AkiViewModel

internal class HomeStatsItem(
    private val viewModel: AkiViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C79@3405L29:HomeDashboardView.kt#gsrb26")
        // The body runs unless the changed flags match the skip pattern while the composer is
        // skipping.
        if ((changed and 0x51) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1629085724, changed, -1, "com.norronix.app.ui.screens.HomeDashboardView.<anonymous>.<anonymous>.<anonymous> (HomeDashboardView.kt:79)")
            }
            HomeDashboardViewKt.MobileHomeStatsRow(viewModel, composer, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping must still close the group so the composer's group structure stays
            // balanced.
            composer.skipToGroupEnd()
        }
    }
}
