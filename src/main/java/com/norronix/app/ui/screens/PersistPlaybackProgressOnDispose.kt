package com.norronix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.norronix.app.AkiViewModel

private class PersistPlaybackProgressOnDispose(
    private val targetId: String?,
    private val viewModel: AkiViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is saved without a targetId; position is stored divided by 1000.0, so 90500
        // becomes 90.5.
        if (targetId != null) {
            viewModel.persistPlaybackProgress(
                targetId,
                viewModel.playerSession.currentPosition.value / 1000.0
            )
        }
    }
}
