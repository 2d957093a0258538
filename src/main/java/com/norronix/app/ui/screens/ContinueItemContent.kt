package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norronix.app.AkiViewModel

internal class ContinueItemContent(
    private val items: List<MobileContinueItem>,
    private val viewModel: AkiViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int
    ) {
        var changed = changedFlags;
        sourceInformation(composer, "C145@6530L22:LazyDsl.kt#428nma");
        // The scope bits are filled from composer.changed(scope) only when the caller left them
        // unset.
        if ((changedFlags and 14) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2);
        }
        // The index bits are filled from composer.changed(index) the same way, only when unset.
        if ((changedFlags and 112) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16);
        }
        // Skips only when the merged flags match the unchanged pattern and the composer allows
        // skipping.
        if ((changed and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd();
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)");
            }

            // The item is looked up on every run, so items must still contain this index.
            val item: MobileContinueItem = items[index];
            sourceInformationMarkerStart(composer, -1306416692, "C*265@11270L583:HomeDashboardView.kt#gsrb26");
            // A fresh click handler bound to this item is built on each run.
            HomeDashboardViewKt.MobileContinueCard(item, ContinueItemClick(item, viewModel), composer, 0);
            sourceInformationMarkerEnd(composer);
            if (isTraceInProgress()) {
                traceEventEnd();
            }
        }
    }
}
