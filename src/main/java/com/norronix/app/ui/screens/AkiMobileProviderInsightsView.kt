/*
 * Shows a scrolling insights screen for one provider, backed by a ProviderInsightsController that
 * is built for that provider and owns all data and actions. The screen collects three flows from
 * the controller: the snapshot feeds the section cards, actionInProgress toggles a progress row,
 * and actionDetail opens a dialog. Each card turns a ProviderMetric into text and color through
 * shared helpers, so Available, Loading, Unavailable and Failed look the same everywhere. A
 * caller-supplied label function formats a metric only when it is Available; the other states fall
 * back to fixed text, the reason text, or the failure message.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SettingsInputComponent
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.DeviceIdentityManager
import com.norronix.app.data.AkiDatabase
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.ProviderInsightsSnapshot
import com.norronix.app.models.ProviderMetric
import com.norronix.app.security.ProviderCredentialStore
import com.norronix.app.ui.components.AkiMobileAppHeader

import java.text.DateFormat
import java.util.Date

/**
 * Internal, so other screens in the module can use it; here it is the screen's accent and also the
 * color of the Loading state.
 */
internal val InsightsAccent = Color(0xFF00C6FF)
/**
 * Color for the Available state and the Channels stat icon.
 */
private val InsightsSuccess = Color(0xFF34EA7B)
/**
 * Used only for the Failed state through metricColor.
 */
private val InsightsFailure = Color(0xFFFF6170)

/**
 * Recomposes whenever any of the three collected controller flows emits. onBack is passed straight
 * to the header and is the only way this screen leaves on its own.
 */
@Composable
fun AkiMobileProviderInsightsView(
    provider: ProviderEntity,
    onBack: () -> Unit
) {
    // Gives the database, the credential store and the device ID lookup their context when the
    // controller is created.
    val context = LocalContext.current
    // The scope belongs to this composition, so coroutines the controller starts in it are
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Rebuilt whenever a different provider is shown
    val controller = remember(provider) {
        // The database is fetched inside the remember block, so it is looked up again only when
        // the provider key changes.
        val database = AkiDatabase.getDatabase(context)
        ProviderInsightsController(
            provider = provider,
            repository = DataRepository(
                database.akiDao(),
                database.providerRefreshEventDao(),
                ProviderCredentialStore(context)
            ),
            deviceId = DeviceIdentityManager.getOrCreateDeviceID(context),
            scope = coroutineScope
        )
    }
    // collectAsState needs the flow to have a current value; the snapshot then drives every card
    // below without further fetching here.
    val snapshot by controller.snapshot.collectAsState()
    // A non-null value opens the dialog at the bottom of this function.
    val actionDetail by controller.actionDetail.collectAsState()
    // Only ActionsCard reads this flag.
    val actionInProgress by controller.actionInProgress.collectAsState()
    val scrollState = rememberScrollState()

    // The header sits outside the scrolling column, so it stays fixed while the cards scroll.
    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AkiMobileAppHeader(
            title = "Provider Insights",
            onBack = onBack
        )

        // weight(1f) gives the scrolling column the height left below the header; without a
        // bounded height, verticalScroll would have nothing to scroll within.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState).padding(horizontal = 16.dp)
        ) {
            // A 14dp gap goes between every card; the larger 40dp spacer at the end leaves room
            // below the last notice.
            Spacer(Modifier.height(14.dp))
            ProviderHero(snapshot)
            Spacer(Modifier.height(14.dp))
            CatalogueOverview(snapshot)
            Spacer(Modifier.height(14.dp))
            ConnectionCard(snapshot)
            Spacer(Modifier.height(14.dp))
            EpgCard(snapshot)
            Spacer(Modifier.height(14.dp))
            RefreshCard(snapshot)
            Spacer(Modifier.height(14.dp))
            TechnicalCard(snapshot)
            Spacer(Modifier.height(14.dp))
            // This card gets the controller itself rather than the snapshot, because its rows call
            // controller methods.
            ActionsCard(controller, actionInProgress)
            Spacer(Modifier.height(14.dp))
            HonestDiagnosticsNotice()
            Spacer(Modifier.height(40.dp))
        }
    }

    // The dialog stays up while actionDetail is non-null; a tap outside and the Close button both
    // call dismissActionDetail.
    actionDetail?.let { detail ->
        AlertDialog(
            onDismissRequest = controller::dismissActionDetail,
            confirmButton = { TextButton(onClick = controller::dismissActionDetail) { Text("Close") } },
            title = { Text(detail.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = { Text(detail.message, color = Color.White.copy(alpha = 0.72f), fontSize = 11.sp) },
            containerColor = Color(0xFF101526)
        )
    }
}

/**
 * Top banner with a gradient icon tile, the provider name, its uppercased source kind, and a
 * one-line reachability status.
 */
@Composable
private fun ProviderHero(snapshot: ProviderInsightsSnapshot) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(68.dp).clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF7B5EFF), InsightsAccent)))
                .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.SettingsInputComponent, contentDescription = null, modifier = Modifier.size(30.dp), tint = Color.White)
        }
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(snapshot.providerName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(snapshot.sourceKind.uppercase(), color = InsightsAccent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            // Same reachability metric as ConnectionCard, formatted by its own label function and
            // preceded by a state-colored dot.
            MetricInline(Icons.Default.NetworkCheck, "Connection", snapshot.connection.reachability, ProviderHeroReachabilityLabel)
        }
    }
}

/**
 * Three equal-width stat columns for channel, movie and series counts, then a full row for
 * categories.
 */
@Composable
private fun CatalogueOverview(snapshot: ProviderInsightsSnapshot) {
    InsightsCard("Provider Catalogue") {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Stats show the raw value through metricShortValue, so no label function is passed;
            // weight(1f) on each column splits the row width into thirds.
            MetricStat(Icons.Default.Tv, InsightsSuccess, "Channels", snapshot.catalogue.channelCount, Modifier.weight(1f))
            StatDivider()
            MetricStat(Icons.Default.Movie, Color(0xFF7B5EFF), "Movies", snapshot.catalogue.movieCount, Modifier.weight(1f))
            StatDivider()
            MetricStat(Icons.Default.VideoLibrary, InsightsAccent, "Series", snapshot.catalogue.seriesCount, Modifier.weight(1f))
        }
        Divider(color = Color.White.copy(alpha = 0.08f))
        // Categories goes through MetricRow, so unlike the counts above it is formatted by a label
        // function.
        MetricRow(Icons.Default.CalendarToday, "Categories", snapshot.catalogue.categories, CatalogueOverviewLabel)
    }
}

/**
 * Each row pairs one connection metric with its own label function, applied only when that metric
 * is Available.
 */
@Composable
private fun ConnectionCard(snapshot: ProviderInsightsSnapshot) {
    InsightsCard("Connection & Authorization") {
        MetricRow(Icons.Default.NetworkCheck, "Reachability", snapshot.connection.reachability, ConnectionReachabilityLabel)
        MetricDivider()
        MetricRow(Icons.Default.Speed, "Response time", snapshot.connection.latencyMillis, ConnectionLatencyLabel)
        MetricDivider()
        MetricRow(Icons.Default.Lock, "Authorization", snapshot.connection.authorization, ConnectionAuthorizationLabel)
        MetricDivider()
        MetricRow(Icons.Default.Tv, "Connections", snapshot.connection.connectionUsage, ConnectionUsageLabel)
    }
}

/**
 * EPG rows: total and mapped channel counts, coverage, and the last EPG refresh time, each
 * formatted only when Available.
 */
@Composable
private fun EpgCard(snapshot: ProviderInsightsSnapshot) {
    InsightsCard("EPG Coverage") {
        MetricRow(Icons.Default.Tv, "Provider channels", snapshot.epg.totalChannelCount, EpgCardTotalChannelsLabel)
        MetricDivider()
        MetricRow(Icons.Default.CalendarToday, "Mapped channels", snapshot.epg.mappedChannelCount, EpgCardMappedChannelsLabel)
        MetricDivider()
        MetricRow(Icons.Default.CloudQueue, "Coverage", snapshot.epg.coveragePercent, EpgCardPercentLabel)
        MetricDivider()
        MetricRow(Icons.Default.Schedule, "Last EPG refresh", snapshot.epg.lastRefreshEpochMillis, EpgCardTimestampLabel)
    }
}

/**
 * Refresh rows take their timestamps, latest outcome and event count from snapshot.refresh.
 */
@Composable
private fun RefreshCard(snapshot: ProviderInsightsSnapshot) {
    InsightsCard("Refresh History") {
        MetricRow(Icons.Default.Schedule, "Last catalogue refresh", snapshot.refresh.lastCatalogueRefreshEpochMillis, RefreshCardTimestampLabel)
        MetricDivider()
        MetricRow(Icons.Default.CloudQueue, "Latest refresh event", snapshot.refresh.latestEvent, RefreshCardOutcomeLabel)
        MetricDivider()
        MetricRow(Icons.Default.Speed, "Recorded events", snapshot.refresh.recentEvents, RefreshCardEventCountLabel)
    }
}

/**
 * Mixes plain snapshot fields, shown through StaticMetricRow in white, with ProviderMetric rows
 * that carry a state.
 */
@Composable
private fun TechnicalCard(snapshot: ProviderInsightsSnapshot) {
    InsightsCard("Technical Information") {
        // sourceKind is a plain string, so it has no loading or failure state to show.
        StaticMetricRow(Icons.Default.SettingsInputComponent, "Provider type", snapshot.sourceKind.uppercase())
        MetricDivider()
        // createdAtEpochMillis is a plain Long, formatted with the device's locale and time zone.
        StaticMetricRow(Icons.Default.Schedule, "Provider added", formatTimestamp(snapshot.createdAtEpochMillis))
        MetricDivider()
        MetricRow(Icons.Default.Lock, "Secure transport", snapshot.technical.secureTransport, TechnicalCardSchemeLabel)
        MetricDivider()
        MetricRow(Icons.Default.CloudQueue, "Backend capability", snapshot.backend.capability, TechnicalCardEpgLabel)
        MetricDivider()
        MetricRow(Icons.Default.Speed, "Stream health", snapshot.streamHealth, TechnicalCardStreamLabel)
    }
}

/**
 * Fixed text in an accent-tinted box; it reads no snapshot data.
 */
@Composable
private fun HonestDiagnosticsNotice() {
    Box(
        modifier = Modifier.fillMaxWidth().background(InsightsAccent.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .border(1.dp, InsightsAccent.copy(alpha = 0.2f), RoundedCornerShape(16.dp)).padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            "Only verified provider data is shown. Metrics that have not been collected are clearly marked instead of estimated.",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 10.sp,
            lineHeight = 14.sp
        )
    }
}

/**
 * Shared card frame. The content runs in ColumnScope, so children may use column modifiers, and
 * the 12dp spacing also applies around the dividers inside.
 */
@Composable
private fun InsightsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Compact column: icon, short value, title, then a small state caption in the state color.
 */
@Composable
private fun <T> MetricStat(icon: ImageVector, tint: Color, title: String, metric: ProviderMetric<T>, modifier: Modifier = Modifier) {
    Column(modifier = modifier.padding(horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = tint)
        Text(metricShortValue(metric), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(title, color = Color.White.copy(alpha = 0.72f), fontSize = 9.sp)
        Text(metricStateLabel(metric), color = metricColor(metric), fontSize = 8.sp)
    }
}

/**
 * Sizing the Divider 1dp wide and 58dp tall makes it a vertical separator between stat columns.
 */
@Composable private fun StatDivider() { Divider(modifier = Modifier.height(58.dp).width(1.dp), color = Color.White.copy(alpha = 0.1f)) }
/**
 * Horizontal hairline placed between rows inside a card.
 */
@Composable private fun MetricDivider() { Divider(color = Color.White.copy(alpha = 0.08f)) }

/**
 * The dot's color and the text both follow the metric's state; the text reads "label: value", for
 * example "Connection: Loading…" while loading.
 */
@Composable
private fun <T> MetricInline(icon: ImageVector, label: String, metric: ProviderMetric<T>, availableText: (T) -> String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(modifier = Modifier.size(7.dp).background(metricColor(metric), CircleShape))
        Icon(icon, contentDescription = null, modifier = Modifier.size(11.dp), tint = Color.White.copy(alpha = 0.56f))
        Text("$label: ${metricText(metric, availableText)}", color = Color.White.copy(alpha = 0.66f), fontSize = 10.sp)
    }
}

/**
 * The weighted spacer pushes the value to the right edge; the value is colored by state, so a
 * Failed metric shows its message in the failure color.
 */
@Composable
private fun <T> MetricRow(icon: ImageVector, label: String, metric: ProviderMetric<T>, availableText: (T) -> String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White.copy(alpha = 0.58f))
        Text(label, color = Color.White.copy(alpha = 0.72f), fontSize = 10.sp)
        Spacer(Modifier.weight(1f))
        Text(metricText(metric, availableText), color = metricColor(metric), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Same layout as MetricRow, but for a ready-made string that has no state, so the value is always
 * white.
 */
@Composable
private fun StaticMetricRow(icon: ImageVector, label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White.copy(alpha = 0.58f))
        Text(label, color = Color.White.copy(alpha = 0.72f), fontSize = 10.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Only available metrics are formatted; the other states show their own label
private fun <T> metricText(metric: ProviderMetric<T>, availableText: (T) -> String): String = when (metric) {
    is ProviderMetric.Available -> availableText(metric.value)
    // Loading is matched by equality rather than a type check; Unavailable shows its reason's
    // displayText and Failed shows its message verbatim.
    ProviderMetric.Loading -> "Loading…"
    is ProviderMetric.Unavailable -> metric.reason.displayText
    is ProviderMetric.Failed -> metric.message
}

/**
 * Single-token value for the narrow stat columns: Available uses toString, so a count of 1250
 * shows as "1250" with no grouping. Every other state collapses to one symbol.
 */
private fun <T> metricShortValue(metric: ProviderMetric<T>): String = when (metric) {
    is ProviderMetric.Available -> metric.value.toString()
    ProviderMetric.Loading -> "…"
    is ProviderMetric.Unavailable -> "—"
    is ProviderMetric.Failed -> "!"
}

/**
 * Caption under a stat. Unavailable repeats its reason text here because the value line shows only
 * "—", while Failed gets a generic caption because its message is not shown in stats.
 */
private fun <T> metricStateLabel(metric: ProviderMetric<T>): String = when (metric) {
    is ProviderMetric.Available -> "Verified"
    ProviderMetric.Loading -> "Loading"
    is ProviderMetric.Unavailable -> metric.reason.displayText
    is ProviderMetric.Failed -> "Measurement failed"
}

/**
 * While an action runs, a progress row is added above the buttons; the buttons are still drawn.
 */
@Composable
private fun ActionsCard(controller: ProviderInsightsController, actionInProgress: Boolean) {
    InsightsCard("Actions") {
        if (actionInProgress) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = InsightsAccent, strokeWidth = 2.dp)
                Text("Updating provider…", color = Color.White.copy(alpha = 0.62f), fontSize = 10.sp)
            }
        }
        // Bound method references to this controller; each row runs its method directly on click,
        // with no confirmation.
        ActionRow(Icons.Default.Refresh, "Refresh Catalogue", controller::refreshCatalogue)
        ActionRow(Icons.Default.Schedule, "Refresh EPG", controller::refreshEpg)
        ActionRow(Icons.Default.NetworkCheck, "Retry Connection", controller::retryConnection)
        MetricDivider()
        ActionRow(Icons.Default.Code, "View Raw Details", controller::viewRawDetails)
        ActionRow(Icons.Default.Category, "Re-sync Categories", controller::resyncCategories)
        ActionRow(Icons.Default.Delete, "Clear Cache", controller::clearCache)
        MetricDivider()
        ActionRow(Icons.Default.History, "View History", controller::viewHistory)
        ActionRow(Icons.Default.Warning, "View Issues", controller::viewIssues)
    }
}

/**
 * clickable comes before padding in the chain, so the 4dp vertical padding is part of the touch
 * area.
 */
@Composable
private fun ActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = InsightsAccent)
        Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White.copy(alpha = 0.3f))
    }
}

/**
 * State-to-color mapping shared by rows, stats and the inline dot: green when Available, accent
 * while Loading, dim white when Unavailable, red when Failed.
 */
private fun <T> metricColor(metric: ProviderMetric<T>): Color = when (metric) {
    is ProviderMetric.Available -> InsightsSuccess
    ProviderMetric.Loading -> InsightsAccent
    is ProviderMetric.Unavailable -> Color.White.copy(alpha = 0.46f)
    is ProviderMetric.Failed -> InsightsFailure
}

/**
 * Uses medium date and short time in the default locale and the device's default time zone, for
 * example an epoch of 0 shows as the start of 1970 shifted into local time. A new formatter is
 * created on each call.
 */
internal fun formatTimestamp(epochMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochMillis))
