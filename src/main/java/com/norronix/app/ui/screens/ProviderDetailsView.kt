/*
 * Renders the detail screen for one provider and the dialogs it opens. ProviderDetailsView reads
 * health, sync state and the stored password from the view model. It builds a header, a hero with
 * a coloured status dot, and three cards (credentials, actions and a danger zone). Below the main
 * column it shows a delete confirmation dialog or the edit sheet whenever their remembered flags
 * are true. Screen-local state is just four remembered booleans. The header actions and several
 * click actions are handed these flags, and the view recomposes when they change. DetailsCard,
 * CredentialItem and DetailsActionRow are the building blocks the cards are made from.
 */
package com.norronix.app.ui.screens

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.components.AkiMobileAppHeader

/**
 * This red is shared by the danger card border, the delete button, the dialog's confirm text and
 * the unreachable status dot.
 */
private val DetailsDanger = Color(0xFFFF6170)

/**
 * One provider: its status and credentials, refresh, insights, share, edit and delete.
 */
@Composable
fun ProviderDetailsView(
    viewModel: AkiViewModel,
    provider: ProviderEntity,
    onBack: () -> Unit,
) {
    // Read from the composition and handed to ShareProviderAction below.
    val context = LocalContext.current
    // These flags are remembered without keys. They reset only when this view leaves composition,
    // so passing a different provider at the same place keeps them as they were.
    val showHeaderMenu = remember { mutableStateOf(false) }
    val showEditSheet = remember { mutableStateOf(false) }
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    val isPasswordVisible = remember { mutableStateOf(false) }
    val isSyncing by viewModel.isCatalogSyncing.collectAsState()
    // This is null until a check has stored a result for this id. The hero shows that case as a
    // grey dot with "Not checked".
    val status = viewModel.providerHealth[provider.id]
    // Both kind checks ignore case, so any capitalisation matches. A provider of any other kind
    // shows the URL row but no username or password rows.
    val isStalker = provider.sourceKind.equals("stalker", ignoreCase = true)
    val hasCredentials = isStalker || provider.sourceKind.equals("xtream", ignoreCase = true)
    // Keyed on provider, so the lookup runs again only when a different provider value arrives,
    // not on every recomposition.
    val storedPassword = remember(provider) { viewModel.storedPassword(provider.id) }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // ProviderDetailsHeaderActions is built with the menu, edit and delete flags. The lambda
        // it returns is invoked with the header's own actions receiver.
        AkiMobileAppHeader(
            title = provider.name,
            onBack = onBack,
            actions = { ProviderDetailsHeaderActions(showHeaderMenu, showEditSheet, showDeleteConfirmation).invoke(this) }
        )
        // weight(1f) gives the scroll area all the height under the header, so the header stays
        // fixed while the cards scroll. The padding sits inside the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Hero: name, kind, endpoint and the latest connection check.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Box(
                    modifier = Modifier.size(60.dp).background(Color(0xFF6556EC).copy(alpha = 0.2f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Dns, contentDescription = null, tint = Color(0xFF6556EC), modifier = Modifier.size(28.dp))
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(provider.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(provider.sourceKind.uppercase(), color = Color(0xFF00C6FF), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    // The checks run in order. No result gives grey, unreachable gives red before
                    // fullness is looked at, reachable and full gives orange, and anything else
                    // gives green. So a provider that is both unreachable and full shows red.
                    val statusColor = when {
                        status == null -> Color.White.copy(alpha = 0.4f)
                        !status.isReachable -> DetailsDanger
                        status.isFull -> Color(0xFFFFA500)
                        else -> Color(0xFF34EA7B)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.size(8.dp).background(statusColor, CircleShape))
                        // The text comes from the health result. Unchecked providers show "Not
                        // checked" in the same grey as the dot.
                        Text(status?.usageLabel ?: "Not checked", color = statusColor, fontSize = 11.sp)
                    }
                }
            }

            DetailsCard("Credentials") {
                // An endpoint starting with "file:" in any case shows "Local file" instead of the
                // path, so "FILE:/x.m3u" is shown as "Local file".
                CredentialItem("URL", if (provider.endpoint.startsWith("file:", ignoreCase = true)) "Local file" else provider.endpoint)
                if (hasCredentials) {
                    // The label switches to MAC Address for the stalker kind. The value falls back
                    // from username to usernameHint to a dash, so a provider with neither shows
                    // "—".
                    CredentialItem(if (isStalker) "MAC Address" else "Username", provider.username ?: provider.usernameHint ?: "—")
                    // Only a stored password is secret and maskable. With none, the dash is shown
                    // plainly and no eye button appears, because isSecret is false.
                    CredentialItem(
                        label = "Password",
                        value = storedPassword ?: "—",
                        isSecret = storedPassword != null,
                        isHidden = !isPasswordVisible.value,
                        onToggle = PasswordVisibilityToggle(isPasswordVisible)
                    )
                }
                // The row appears only when lastRefreshedAt is non-null, and formatTimestamp turns
                // that value into display text.
                provider.lastRefreshedAt?.let { CredentialItem("Last refreshed", formatTimestamp(it)) }
            }

            DetailsCard("Actions") {
                // trailingBusy only adds a spinner. The row stays clickable while isSyncing is
                // true.
                DetailsActionRow(Icons.Default.Refresh, "Refresh Provider", trailingBusy = isSyncing) { viewModel.refreshProvider(provider) }
                // retryValidation is called with no argument, and the spinner follows the view
                // model's isCheckingConnections flag rather than any per-provider state.
                DetailsActionRow(Icons.Default.NetworkCheck, "Check Connection", trailingBusy = viewModel.isCheckingConnections) { viewModel.retryValidation() }
                // Only sets showingProviderInsights to this provider; no local flag changes.
                DetailsActionRow(Icons.Default.Insights, "View Insights") { viewModel.showingProviderInsights = provider }
                DetailsActionRow(Icons.Default.Share, "Share Provider", onClick = ShareProviderAction(provider, context))
                DetailsActionRow(Icons.Default.Edit, "Edit Provider", onClick = OpenEditSheetAction(showEditSheet))
            }

            DetailsCard("Danger Zone", borderColor = DetailsDanger.copy(alpha = 0.3f)) {
                Text(
                    "Removing this provider deletes its cached channels, movies, series and guide data from this device.",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 11.sp
                )
                // This button is wired to DangerZoneDeleteAction wrapping
                // OpenDeleteConfirmationAction, which is given the confirmation flag.
                // DeleteProviderAction itself is wired only to the dialog's confirm button below.
                Button(
                    onClick = DangerZoneDeleteAction(OpenDeleteConfirmationAction(showDeleteConfirmation)),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DetailsDanger.copy(alpha = 0.15f), contentColor = DetailsDanger)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
                    // A square 8dp spacer acts as an 8dp horizontal gap inside the button's row.
                    Spacer(Modifier.size(8.dp))
                    Text("Delete Provider", fontWeight = FontWeight.Bold)
                }
            }
            // spacedBy adds 14dp before this spacer, and the column padding adds 16dp after it.
            // The last card therefore ends 14 + 24 + 16 = 54dp above the bottom of the scrolled
            // content.
            Spacer(Modifier.height(24.dp))
        }
    }

    // Shown while the flag is true. Back, a tap outside the dialog and Cancel all go through
    // HideDeleteConfirmation with the same flag.
    if (showDeleteConfirmation.value) {
        AlertDialog(
            onDismissRequest = HideDeleteConfirmation(showDeleteConfirmation),
            confirmButton = {
                TextButton(onClick = DeleteProviderAction(viewModel, provider, onBack, showDeleteConfirmation)) {
                    Text("Delete", color = DetailsDanger, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = HideDeleteConfirmation(showDeleteConfirmation)) {
                    Text("Cancel", color = Color.White.copy(alpha = 0.72f))
                }
            },
            title = { Text("Delete ${provider.name}?", color = Color.White, fontWeight = FontWeight.Black) },
            text = { Text("This removes the provider and its cached data from this device.", color = Color.White.copy(alpha = 0.72f)) },
            containerColor = Color(0xFF101526)
        )
    }

    // Reuses the add sheet in edit mode by passing editingProvider. onAdd sends the five edited
    // values to updateProvider and then closes the sheet, while onDismiss only closes it.
    if (showEditSheet.value) {
        AddProviderSheet(
            onDismiss = { showEditSheet.value = false },
            onAdd = { name, kind, url, user, pass ->
                viewModel.updateProvider(provider, name, kind, url, user, pass)
                showEditSheet.value = false
            },
            editingProvider = provider
        )
    }
}

/**
 * A titled card used for each section. The border defaults to faint white, and the danger card
 * passes a red one instead. Children get 10dp spacing and a ColumnScope receiver, so they can use
 * weight and align.
 */
@Composable
private fun DetailsCard(
    title: String,
    borderColor: Color = Color.White.copy(alpha = 0.08f),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background and the border use the same 18dp shape, so the fill and outline meet at the
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, borderColor, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * A label and value. A secret row masks its value and reports the new hidden flag through onToggle.
 */
@Composable
internal fun CredentialItem(
    label: String,
    value: String,
    isSecret: Boolean = false,
    isHidden: Boolean = true,
    onToggle: (Boolean) -> Unit = CredentialItemOnToggle,
) {
    // The label takes 40% and the value 60% of the width left after the eye button. A long value
    // is cut to one line with an ellipsis.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.weight(0.4f))
        // Masked text is always eight dots, so a 3-character password and a 20-character one look
        // the same.
        Text(
            if (isSecret && isHidden) "•".repeat(8) else value,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(0.6f)
        )
        // onToggle receives the opposite of isHidden, which is the new hidden state. This row
        // holds no state, so the caller must store that value and pass it back as isHidden.
        if (isSecret) {
            IconButton(onClick = { onToggle(!isHidden) }, modifier = Modifier.size(28.dp)) {
                Icon(
                    imageVector = if (isHidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (isHidden) "Show password" else "Hide password",
                    tint = Color.White.copy(alpha = 0.5f),
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

/**
 * A tappable row with a decorative accent icon, a label and an optional spinner. The label is the
 * only text a screen reader gets for the row.
 */
@Composable
private fun DetailsActionRow(icon: ImageVector, label: String, trailingBusy: Boolean = false, onClick: () -> Unit) {
    // clickable comes before the vertical padding, so the 6dp above and below the row are part of
    // the tap area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(icon, contentDescription = null, tint = Color(0xFF00C6FF), modifier = Modifier.size(18.dp))
        Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        // The spinner sits after the weighted label at the row's end. Showing it does not disable
        // the row.
        if (trailingBusy) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color(0xFF00C6FF), strokeWidth = 2.dp)
        }
    }
}
