package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norronix.app.AkiViewModel

/**
 * continueItems is fixed at construction, so showing a new list needs a new instance.
 */
internal class HomeContinueWatchingItem(
    private val viewModel: AkiViewModel,
    private val continueItems: List<MobileContinueItem>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C83@3473L75:HomeDashboardView.kt#gsrb26")
        // The body runs unless the changed flags match the skip pattern while the composer is
        // skipping.
        if ((changed and 0x51) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(81565123, changed, -1, "com.norronix.app.ui.screens.HomeDashboardView.<anonymous>.<anonymous>.<anonymous> (HomeDashboardView.kt:83)")
            }
            HomeDashboardViewKt.MobileContinueWatchingSection(viewModel, continueItems, composer, 72)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
