/*
 * Home tab that picks between the loaded dashboard and a first-run list, based only on whether any
 * channel, movie or series is loaded. The first-run list stacks the welcome panel, empty
 * continue-watching cards, the category grid and a support line. The welcome panel is told whether
 * any provider exists and reads the catalogue sync flag itself. MobileHomeCategorySection sizes
 * its non-scrolling grid from the item count and the two tile constants, and
 * MobileHomeCategoryTile uses the same height constant, so the computed height matches the drawn
 * rows.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.R

/**
 * Home tab. Once any channel, movie or series is loaded it shows the dashboard; before that it
 * shows the first-run layout: a welcome panel that leads to adding a provider, empty continue
 * watching placeholders and the category tiles.
 */
@Composable
fun AkiMobileHomeLandingView(viewModel: AkiViewModel) {
    // Collected before the early return, so it runs on every composition whichever branch is
    // shown.
    val providers by viewModel.providers.collectAsState()
    // One non-empty catalogue is enough for the dashboard; the first-run layout shows only while
    // all three are empty.
    if (viewModel.channels.isNotEmpty() || viewModel.movies.isNotEmpty() || viewModel.series.isNotEmpty()) {
        HomeDashboardView(viewModel)
        return
    }
    val categories = buildMobileHomeCategories(viewModel)

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        MobileGlobalHeader(viewModel = viewModel, title = "Home")
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Only whether the provider list is empty reaches the welcome panel, which picks its
            // text and button from it.
            item(content = akiMobileEmptyHomeWelcome(viewModel, providers.isEmpty()))
            item { HomeLandingEmptyContinueItem() }
            item(content = akiMobileEmptyHomeCategories(categories, viewModel))
            item { HomeLandingSupportItem() }
        }
    }
}

/**
 * Welcome card over the home backdrop. Without providers its button opens the add-provider sheet;
 * with providers whose catalogue has not arrived yet it shows the sync state and leads to Sources.
 */
@Composable
internal fun MobileEmptyWelcomePanel(viewModel: AkiViewModel, providersAreEmpty: Boolean) {
    // Only used when providers exist; with none, the panel ignores the sync state.
    val isSyncing by viewModel.isCatalogSyncing.collectAsState()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(24.dp))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(24.dp))
    ) {
        // Children are drawn in order: the backdrop, then a gradient from 20% to 90% black toward
        // the bottom, then the text column aligned to the bottom edge over the darkest part.
        Image(
            painter = painterResource(id = R.drawable.mobile_home_backdrop),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.2f), Color.Black.copy(alpha = 0.9f))))
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Welcome to NorroNix",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            // Three states: no providers; providers while the catalogue syncs; providers after
            // syncing with nothing in them, since this panel only shows while all catalogues are
            // empty.
            Text(
                text = if (providersAreEmpty) "Add your provider to bring live TV, movies, and series into one place."
                else if (isSyncing) "Your library is loading…"
                else "Your provider has no channels, movies, or series yet.",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            // The spinner matches the loading text: it shows only with providers and an active
            // sync.
            if (!providersAreEmpty && isSyncing) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF00C6FF), strokeWidth = 2.dp)
            }
            // With no providers the button asks for the add-provider sheet, otherwise it switches
            // currentScreen to Sources; the label below follows the same test.
            Button(
                onClick = {
                    if (providersAreEmpty) viewModel.requestAddProviderSheet()
                    else viewModel.currentScreen = AkiScreen.Sources
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007AFF), contentColor = Color.White)
            ) {
                Text(if (providersAreEmpty) "Add Provider" else "Manage Sources", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Continue Watching with nothing watched yet: the heading over five empty cards. */
@Composable
internal fun MobileEmptyContinueSection() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "Continue Watching",
            color = Color.White.copy(alpha = 0.74f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // Five 172dp cards with 12dp gaps make a row 5 × 172 + 4 × 12 = 908dp wide that cannot
        // scroll, so on a narrower screen the last cards are cut off at the edge.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), userScrollEnabled = false) {
            items(5) {
                Box(
                    modifier = Modifier
                        .width(172.dp)
                        .height(112.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                )
            }
        }
    }
}

/** Small centred note at the end of the home list. */
@Composable
internal fun MobileHomeSupportLine(text: String) {
    // Full width, so the centred alignment centres the text in the list column.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center
    )
}

/**
 * A titled grid of category tiles with the given number of columns. It sits inside the home list,
 * so the grid is given the full height of its rows and does not scroll by itself.
 */
@Composable
fun MobileHomeCategorySection(
    title: String,
    categories: List<MobileHomeCategory>,
    columns: Int,
    onSelect: (MobileHomeCategory) -> Unit
) {
    // Ceiling division: 7 categories in 3 columns gives (7 + 2) / 3 = 3 rows, 6 gives 2, and none
    // gives 0.
    val rows = (categories.size + columns - 1) / columns
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.74f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // A vertically scrolling lazy grid nested in the lazy home list needs a bounded height, so
        // it gets exactly its rows: 3 rows give 64 × 3 + 10 × 2 = 212dp, and with 0 rows the
        // coerce stops the gap term going negative, giving 0dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxWidth()
                .height(CATEGORY_TILE_HEIGHT * rows + CATEGORY_TILE_SPACING * (rows - 1).coerceAtLeast(0)),
            horizontalArrangement = Arrangement.spacedBy(CATEGORY_TILE_SPACING),
            verticalArrangement = Arrangement.spacedBy(CATEGORY_TILE_SPACING),
            userScrollEnabled = false
        ) {
            // Items are addressed by index into categories; the content type and the item content
            // come from helpers given that same list.
            items(
                count = categories.size,
                contentType = AkiMobileGridContentType(AkiMobileGridNoContentType, categories),
                itemContent = akiMobileGridCategoryItem(categories, onSelect)
            )
        }
    }
}

/**
 * Must stay in step with the height formula above, which assumes every tile is exactly this tall.
 */
private val CATEGORY_TILE_HEIGHT = 64.dp
/**
 * Used for both grid gaps and for the gap term of the height formula.
 */
private val CATEGORY_TILE_SPACING = 10.dp

/** One category tile; the All Channels tile carries the accent colour. */
@Composable
internal fun MobileHomeCategoryTile(category: MobileHomeCategory, isAll: Boolean, onClick: () -> Unit) {
    // The tint colours the icon and, at 20% alpha, the border.
    val tint = if (isAll) Color(0xFF00C6FF) else Color.White.copy(alpha = 0.8f)
    // Clip comes before background and clickable, so fill and ripple are rounded; clickable comes
    // before padding, so the whole tile is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CATEGORY_TILE_HEIGHT)
            .clip(RoundedCornerShape(16.dp))
            .background(if (isAll) Color(0xFF00C6FF).copy(alpha = 0.1f) else Color.White.copy(alpha = 0.045f))
            .border(1.dp, tint.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(category.icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            text = category.title,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
