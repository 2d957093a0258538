package com.norronix.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie
import com.norronix.app.watchlist.WatchlistEntry
import com.norronix.app.watchlist.WatchlistEntryButton

@Composable
fun AkiMobileMovieDetailsView(movie: Movie, model: AkiViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val showTopMenu = remember { mutableStateOf(false) }
    // openMovieDetails swaps in the provider's detailed entry when it arrives, so movie is redrawn.
    val favoriteMovieIDs by model.favoriteMovieIDs.collectAsState()
    val history by model.recentHistory.collectAsState()
    val resumeSeconds = history.firstOrNull { it.channelID == movie.id }?.positionSeconds ?: 0.0
    val related = remember(model.movies, movie.id) {
        model.movies.filter { it.categoryID == movie.categoryID && it.id != movie.id }.take(20)
    }
    val isFavorite = movie.id in favoriteMovieIDs

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 48.dp)) {
            item {
                Box(modifier = Modifier.fillMaxWidth().height(420.dp)) {
                    AsyncImage(
                        model = movie.backdropURL ?: movie.posterURL,
                        contentDescription = movie.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent, Color.Black))))
                }
            }
            item {
                Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(movie.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    val meta = listOfNotNull(movie.year, movie.genre, movie.runtime, movie.rating?.let { "★ $it" }, movie.contentRating)
                        .filter { it.isNotBlank() }
                    if (meta.isNotEmpty()) {
                        Text(meta.joinToString(" · "), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Button(
                            // selectMovie resumes from the saved position and opens the VOD player.
                            onClick = { model.selectMovie(movie) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00C6FF), contentColor = Color.Black),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null)
                            Spacer(Modifier.size(6.dp))
                            Text(if (resumeSeconds > 0) "Resume" else "Play", fontWeight = FontWeight.Bold)
                        }
                        IconButton(
                            onClick = { model.setMovieFavorite(movie.id, !isFavorite) },
                            modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape)
                        ) {
                            Icon(
                                if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (isFavorite) "Remove from favorites" else "Add to favorites",
                                tint = if (isFavorite) Color(0xFFFF4D6D) else Color.White
                            )
                        }
                    }
                    WatchlistEntryButton(remember(movie) { WatchlistEntry.from(movie) })
                    movie.summary?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = Color.White.copy(alpha = 0.78f), fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    movie.cast?.takeIf { it.isNotBlank() }?.let {
                        Text("Cast: $it", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                    }
                }
            }
            if (related.isNotEmpty()) {
                item {
                    Column(modifier = Modifier.padding(top = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("More Like This", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
                        val itemContent = AkiMobileMovieDetailsItem(related, model)
                        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(related.size) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        }

        // Top bar over the hero: back, Cast and the overflow menu.
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose, modifier = Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            AndroidView(factory = AkiMobileMovieDetailsCastFactory, modifier = Modifier.size(48.dp))
            Box {
                IconButton(onClick = AkiMobileMovieDetailsShowMenu(showTopMenu), modifier = Modifier.background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More", tint = Color.White)
                }
                DropdownMenu(expanded = showTopMenu.value, onDismissRequest = AkiMobileMovieDetailsHideMenu(showTopMenu)) {
                    AkiMobileMovieDetailsMenuItems(movie, context, showTopMenu)
                }
            }
        }
    }
}

// A "more like this" tap opens that movie's details in place of this one.
internal class AkiMobileMovieDetailsItemClick(
    private val viewModel: AkiViewModel,
    private val movie: Movie
) : () -> Unit {
    override fun invoke() {
        viewModel.openMovieDetails(movie)
    }
}
