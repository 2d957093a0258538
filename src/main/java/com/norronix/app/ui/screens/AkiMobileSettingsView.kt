/*
 * Builds the settings screen as four expandable panels driven by a SettingsPanel enum, of which at
 * most one is open at a time. Values come from the view model's settings flow, with
 * DefaultSettings used while no row exists. Every edit copies that row with one field changed and
 * hands it back to updateSettings. Two values live outside the row: caption size in a private
 * SharedPreferences file, and the startup-modal flag in a view model property. A separate dialog
 * picks the refresh interval from fixed choices.
 */
package com.norronix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.BuildConfig
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.ui.components.AkiMobileAppHeader

/**
 * A single accent colour shared by the switches, radio buttons, chips, text fields and panel
 * icons.
 */
private val SettingsAccent = Color(0xFF00C6FF)

/**
 * App settings in four panels. Every change is saved through the view model, which also applies
 * network settings and reschedules background refresh.
 */
@Composable
fun AkiMobileSettingsView(viewModel: AkiViewModel) {
    // Used for the SharedPreferences lookup and handed to the link and support actions.
    val context = LocalContext.current
    val storedSettings = viewModel.settings.collectAsState()
    // Until the first change saves a settings row, the screen shows and edits the defaults.
    val settings = remember { derivedStateOf { storedSettings.value ?: DefaultSettings } }
    // Holds the one open panel, or null when all panels are collapsed.
    val expandedPanel = remember { mutableStateOf<SettingsPanel?>(null) }
    val showRefreshDialog = remember { mutableStateOf(false) }
    // Set through ClearCacheAction and shown as "Cleared" beside the row for the life of this
    // composition.
    val cacheCleared = remember { mutableStateOf(false) }
    // Caption size is kept in its own preferences file and is not part of SettingsEntity. The file
    // is opened once per composition of this screen.
    val playerPreferences = remember { context.getSharedPreferences("norronix_player_preferences", Context.MODE_PRIVATE) }
    // Starts at 20f, the Medium chip, when no value has been saved.
    val captionSizeSp = remember { mutableFloatStateOf(playerPreferences.getFloat("caption_size_sp", 20f)) }
    // A local copy of the view model flag. The toggle writes both, and the switch redraws from
    // this copy.
    val startupModalDisabled = remember { mutableStateOf(viewModel.startupConnectionModalDisabled) }
    // Each change copies the current row, so the other settings stay as they were.
    val update: ((SettingsEntity) -> SettingsEntity) -> Unit = { change ->
        viewModel.updateSettings(change(settings.value))
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AkiMobileAppHeader(title = "Settings", onBack = { viewModel.currentScreen = AkiScreen.Landing })
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Panels are shown in the declaration order of SettingsPanel.entries.
            SettingsPanel.entries.forEach { panel ->
                val expanded = expandedPanel.value == panel
                SettingsPanelCard(
                    panel = panel,
                    expanded = expanded,
                    onClick = {
                        if (panel == SettingsPanel.ProviderSources) {
                            viewModel.currentScreen = AkiScreen.Sources
                        } else {
                            // Tapping the open panel collapses it. Tapping another panel replaces
                            // it, so only one is ever open.
                            expandedPanel.value = if (expanded) null else panel
                        }
                    }
                ) {
                    // Read at composition, so every row reflects the latest stored or default
                    // values.
                    val current = settings.value
                    when (panel) {
                        SettingsPanel.ProviderSources -> Unit
                        SettingsPanel.EPG -> {
                            // The value text is derived from the stored minutes, e.g. 180 shows
                            // "Every 3 hours". Tapping opens the picker dialog.
                            SettingsValueRow("Refresh interval", refreshIntervalLabel(current.refreshIntervalMinutes)) { showRefreshDialog.value = true }
                            // Switching on writes 1 and switching off writes 0. A stored 7 also
                            // shows as on, but toggling it off and on again leaves 1.
                            ToggleRow(
                                title = "Auto-update guide",
                                subtitle = "Download guide data daily in the background",
                                // No stored value means daily, as the sync worker reads it.
                                checked = (current.epgAutoUpdateIntervalDays ?: 1) > 0,
                                onCheckedChange = { on -> update { it.copy(epgAutoUpdateIntervalDays = if (on) 1 else 0) } }
                            )
                            // The last-update and failure captions appear only once the matching
                            // timestamps are set.
                            current.epgLastUpdatedAt?.let { SettingsCaption("Last guide update: ${formatTimestamp(it)}") }
                            // Shown in red. The stored message follows the time, or nothing when
                            // the message is null.
                            current.epgLastFailureAt?.let { failedAt ->
                                SettingsCaption("Last failure: ${formatTimestamp(failedAt)} ${current.epgLastFailureMessage.orEmpty()}", Color(0xFFFF6170))
                            }
                            // Starts a guide refresh immediately through the view model and does
                            // not change any setting.
                            SettingsValueRow("Refresh guide now", "") {
                                viewModel.refreshEPG()
                            }
                        }
                        SettingsPanel.Network -> {
                            SettingsCaption("Caption size")
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Each chip pairs a label with a size in sp. Selection uses exact
                                // float equality, so a saved 18f highlights no chip.
                                listOf("Small" to 16f, "Medium" to 20f, "Large" to 26f, "Extra Large" to 32f).forEach { (label, size) ->
                                    val selected = captionSizeSp.floatValue == size
                                    Box(
                                        modifier = Modifier
                                            .background(if (selected) SettingsAccent.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f), RoundedCornerShape(10.dp))
                                            .border(1.dp, if (selected) SettingsAccent else Color.White.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                                            .clickable {
                                                // Updates the UI state first, then persists the size
                                                // with apply, which writes asynchronously.
                                                captionSizeSp.floatValue = size
                                                playerPreferences.edit().putFloat("caption_size_sp", size).apply()
                                            }
                                            .padding(horizontal = 10.dp, vertical = 7.dp)
                                    ) {
                                        Text(label, color = Color.White, fontSize = 11.sp)
                                    }
                                }
                            }
                            ToggleRow(
                                title = "External player fallback",
                                subtitle = "Open an external player after repeated playback failures",
                                checked = current.autoExternalPlayerFallback,
                                onCheckedChange = { on -> update { it.copy(autoExternalPlayerFallback = on) } }
                            )
                            // Stored separately from the main fallback switch, so its value is
                            // kept even while that switch is off.
                            ToggleRow(
                                title = "Only for likely incompatible streams",
                                subtitle = "Use the fallback only when a stream looks unsupported",
                                checked = current.autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams,
                                onCheckedChange = { on -> update { it.copy(autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams = on) } }
                            )
                            ToggleRow(
                                title = "Reachability check",
                                subtitle = "Check a stream is reachable before playing it",
                                checked = current.reachabilityPreflightEnabled,
                                onCheckedChange = { on -> update { it.copy(reachabilityPreflightEnabled = on) } }
                            )
                            // A blank entry is saved as null, so clearing the field removes the
                            // setting. Non-blank text is kept as typed, including surrounding
                            // spaces.
                            SettingsTextField("External player app", current.externalPlayerPath.orEmpty()) { value ->
                                update { it.copy(externalPlayerPath = value.ifBlank { null }) }
                            }
                            SettingsTextField("Proxy URL", current.proxyURLString.orEmpty()) { value ->
                                update { it.copy(proxyURLString = value.ifBlank { null }) }
                            }
                            // Kept as raw text and never nulled, so clearing it stores "".
                            SettingsTextField("Custom HTTP headers (Name: Value per line)", current.customHTTPHeadersRaw, singleLine = false) { value ->
                                update { it.copy(customHTTPHeadersRaw = value) }
                            }
                        }
                        SettingsPanel.App -> {
                            // Shows the build's version name. Tapping does nothing.
                            SettingsValueRow("Version", BuildConfig.VERSION_NAME, onClick = SettingsPanelNoOp)
                            ToggleRow(
                                title = "Diagnostics",
                                subtitle = "Record extra diagnostic information",
                                checked = current.diagnosticsEnabled,
                                onCheckedChange = { on -> update { it.copy(diagnosticsEnabled = on) } }
                            )
                            // Stored inverted. The switch is on while the disabled flag is false,
                            // and switching it off sets the flag to true.
                            ToggleRow(
                                title = "Connection status at startup",
                                subtitle = "Show provider issues found when the app starts",
                                checked = !startupModalDisabled.value,
                                onCheckedChange = { on ->
                                    viewModel.startupConnectionModalDisabled = !on
                                    startupModalDisabled.value = !on
                                }
                            )
                            // The actions below are objects built with the context, or with the
                            // cleared flag, and are used as click handlers.
                            SettingsValueRow("Clear cache", if (cacheCleared.value) "Cleared" else "", onClick = ClearCacheAction(cacheCleared))
                            SettingsValueRow("Check for updates", "", onClick = ShowLatestVersionToastAction(context))
                            SettingsValueRow("Contact support", "", onClick = SendSupportEmailAction(context, BuildConfig.VERSION_NAME))
                            SettingsValueRow("Terms of Service", "", onClick = OpenTermsAction(context))
                            SettingsValueRow("Privacy Policy", "", onClick = OpenPrivacyPolicyAction(context))
                        }
                    }
                }
            }
        }
    }

    // The dialog lists fixed intervals as radio rows. Cancel and outside taps both go through the
    // same dismiss action.
    if (showRefreshDialog.value) {
        AlertDialog(
            onDismissRequest = DismissRefreshDialogAction(showRefreshDialog),
            confirmButton = {
                TextButton(onClick = DismissRefreshDialogAction(showRefreshDialog)) { Text("Cancel", color = Color.White.copy(alpha = 0.7f)) }
            },
            title = { Text("Refresh interval", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Choices are in minutes and are labelled by refreshIntervalLabel: 15 shows
                    // "Every 15 minutes", 60 shows "Every 1 hour", and 1440 shows "Every 1 day". A
                    // stored value outside this list, such as 45, leaves no radio selected.
                    listOf(15, 30, 60, 180, 360, 720, 1440).forEach { minutes ->
                        val apply = ApplyRefreshIntervalAction(viewModel, minutes, settings, showRefreshDialog)
                        // The row and its radio button share one action, so tapping either applies
                        // the same interval.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = apply).padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = settings.value.refreshIntervalMinutes == minutes,
                                onClick = apply,
                                colors = RadioButtonDefaults.colors(selectedColor = SettingsAccent)
                            )
                            Text(refreshIntervalLabel(minutes), color = Color.White)
                        }
                    }
                }
            },
            containerColor = Color(0xFF101526)
        )
    }
}

/**
 * Shown and edited while no settings row is stored, and stored by the view model's startup when none
 * is (cloud settings only merge into a stored row): the 30-minute refresh AkiApplication schedules at
 * start, a daily guide update as the sync worker assumes, and everything else off or empty.
 */
internal val DefaultSettings = SettingsEntity(
    refreshIntervalMinutes = 30,
    diagnosticsEnabled = false,
    logoCacheTTLSeconds = 86_400.0,
    epgCacheTTLSeconds = 86_400.0,
    epgAutoUpdateIntervalDays = 1,
    epgLastUpdatedAt = null,
    epgLastFailureAt = null,
    epgLastFailureMessage = null,
    channelSelectionBehaviorRaw = null,
    autoExternalPlayerFallback = false,
    externalPlayerPath = null,
    autoExternalPlayerFallbackFailureThreshold = 3,
    autoExternalPlayerFallbackOnlyForLikelyIncompatibleStreams = false,
    externalPlayerPathRulesRaw = "",
    reachabilityPreflightEnabled = false,
    proxyURLString = null,
    customHTTPHeadersRaw = "",
    lastSelectedLiveCategoryID = null,
    lastSelectedChannelID = null,
    primaryProviderID = null,
    providerHealthStatusesRaw = null,
)

/**
 * Days are tested before hours, so 1440 reads as "Every 1 day" rather than "Every 24 hours". 720
 * fails the day test and reads "Every 12 hours", 2880 reads "Every 2 days", and 90 falls through
 * to "Every 90 minutes".
 */
private fun refreshIntervalLabel(minutes: Int): String = when {
    minutes % 1440 == 0 -> "Every ${minutes / 1440} day${if (minutes / 1440 > 1) "s" else ""}"
    minutes % 60 == 0 -> "Every ${minutes / 60} hour${if (minutes / 60 > 1) "s" else ""}"
    else -> "Every $minutes minutes"
}

/**
 * A bordered card with a clickable header row. The body is composed only while expanded.
 */
@Composable
private fun SettingsPanelCard(
    panel: SettingsPanel,
    expanded: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(panel.icon, contentDescription = null, tint = SettingsAccent, modifier = Modifier.size(22.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(panel.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(panel.subtitle, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
            }
            // Provider sources always shows a chevron, because it navigates. The other panels show
            // an arrow matching whether they are open.
            Icon(
                imageVector = when {
                    panel == SettingsPanel.ProviderSources -> Icons.Default.ChevronRight
                    expanded -> Icons.Default.ExpandLess
                    else -> Icons.Default.ExpandMore
                },
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.5f)
            )
        }
        // Collapsed panels compose none of their rows, so their fields keep no draft text.
        if (expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content
            )
        }
    }
}

/**
 * Tapping the row and tapping the switch both report the negated value. The default handler
 * ignores both.
 */
@Composable
private fun ToggleRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit = ToggleRowNoOp) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 13.sp)
            Text(subtitle, color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = SettingsAccent)
        )
    }
}

/**
 * A title on the left and a dimmed value on the right. The whole row is the click target.
 */
@Composable
private fun SettingsValueRow(title: String, value: String, onClick: () -> Unit = SettingsPanelNoOp) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
    }
}

@Composable
private fun SettingsCaption(text: String, color: Color = Color.White.copy(alpha = 0.55f)) {
    Text(text, color = color, fontSize = 11.sp)
}

/**
 * Edits a text setting; the value is saved when Save is tapped.
 */
@Composable
private fun SettingsTextField(label: String, stored: String, singleLine: Boolean = true, onSave: (String) -> Unit) {
    // The draft is keyed on the stored value. After a save round-trips through the view model, the
    // draft resets to the new stored text and Save disappears. Saving "  " as the proxy stores
    // null, which comes back as "" and clears the draft.
    val text = remember(stored) { mutableStateOf(stored) }
    Column {
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            label = { Text(label) },
            singleLine = singleLine,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = SettingsAccent,
                unfocusedBorderColor = Color.White.copy(alpha = 0.1f),
                focusedLabelColor = SettingsAccent,
                unfocusedLabelColor = Color.White.copy(alpha = 0.5f),
            )
        )
        // Save appears only while the draft differs from the stored value. Typing back the
        // original text hides it again.
        if (text.value != stored) {
            Spacer(Modifier.height(4.dp))
            TextButton(onClick = { onSave(text.value) }) { Text("Save", color = SettingsAccent) }
        }
    }
}
