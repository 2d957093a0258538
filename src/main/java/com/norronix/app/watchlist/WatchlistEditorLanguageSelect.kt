/*
 * Click handler that writes the chosen language option's name into the editor's shared language
 * state.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal class WatchlistEditorLanguageSelect(
    private val option: WatchlistLanguageOption,
    private val language: MutableState<String>,
) : () -> Unit {
        override fun invoke() {
                language.value = option.name
            }
}
