package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norronix.app.AkiViewModel

internal class HomeCategoriesItem(
    private val categories: List<MobileHomeCategory>,
    private val viewModel: AkiViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C87@3587L301:HomeDashboardView.kt#gsrb26")
        // The body runs unless the changed flags match the skip pattern while the composer is
        // skipping.
        if ((changed and 0x51) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1792215970, changed, -1, "com.norronix.app.ui.screens.HomeDashboardView.<anonymous>.<anonymous>.<anonymous> (HomeDashboardView.kt:87)")
            }
            // The section title is a fixed English string. A new click handler is built each time
            // this body runs.
            AkiMobileHomeLandingViewKt.MobileHomeCategorySection(
                "Live TV Categories",
                categories,
                2,
                HomeCategorySelected(viewModel),
                composer,
                454
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
