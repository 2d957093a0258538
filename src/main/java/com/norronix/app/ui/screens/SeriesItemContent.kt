/*
 * Renders one series tile: a cropped, rounded cover above a single-line name, with the tap handler
 * built by seriesClick for that series. The list and view model are fixed at construction, and the
 * caller passes the scope and index for each item.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series

class SeriesItemContent(
    private val items: List<Series>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val series = items[index]
        // The 130 dp column width matches the cover width, so the name never runs wider than the
        // image.
        Column(
            modifier = Modifier
                .width(130.dp)
                .clickable(onClick = seriesClick(viewModel, series)),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Crop scales the cover to fill the 130 by 180 dp box and trims the overflow. Clip and
            // border share the 12 dp radius, so the faint outline follows the rounded edge. A null
            // description leaves the image unlabelled for accessibility.
            AsyncImage(
                model = series.coverURL,
                contentDescription = null,
                modifier = Modifier
                    .width(130.dp)
                    .height(180.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            // With maxLines at 1, every tile has the same height whatever the name length.
            Text(
                text = series.name,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
