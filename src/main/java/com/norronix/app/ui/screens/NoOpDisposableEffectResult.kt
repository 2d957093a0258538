/*
 * A disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
