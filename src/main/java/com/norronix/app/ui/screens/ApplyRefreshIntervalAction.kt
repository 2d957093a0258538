package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.SettingsEntity

internal class ApplyRefreshIntervalAction(
    private val model: AkiViewModel,
    private val minutes: Int,
    private val settings: State<SettingsEntity?>,
    private val showRefreshDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Update settings with new refresh interval
        val currentSettings = settings.value!!
        // copy changes only refreshIntervalMinutes, so all other stored settings stay as they were.
        val updatedSettings = currentSettings.copy(refreshIntervalMinutes = minutes)
        model.updateSettings(updatedSettings)
        
        // Close dialog
        showRefreshDialog.value = false
    }
}
