/*
 * Draws one movie tile for a lazy list: a 140 dp wide column with a poster and a one-line title.
 * Clicks go to a handler built from the view model and the movie. The lazy list passes in an
 * index, which is looked up in the list given at construction.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

internal class AkiMobileMovieDetailsItem(
    private val items: List<Movie>,
    private val viewModel: AkiViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items; an index at or past items.size throws.
        val item = items[index]
        // Each composition creates a new click handler bound to this item and the view model.
        Column(
            modifier = Modifier
                .width(140.dp)
                .clickable(onClick = AkiMobileMovieDetailsItemClick(viewModel, item)),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Shows the poster, or the backdrop when posterURL is null; FillBounds stretches the
            // image to exactly 140 by 210 dp, a 2:3 frame, without cropping.
            AsyncImage(
                model = item.posterURL ?: item.backdropURL,
                contentDescription = null,
                modifier = Modifier
                    .width(140.dp)
                    .height(210.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp)),
                contentScale = ContentScale.FillBounds
            )
            Text(
                item.name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
