/*
 * Builds a full-screen black startup screen from one MobileStartupProgress value. It shows the
 * logo, then the title and status text, then an animated progress bar, then four count chips in a
 * row. The screen keeps no state of its own apart from the progress animation. Each new progress
 * value from the caller recomposes the whole column, and the bar eases toward the new fraction.
 */
package com.norronix.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.MobileStartupProgress
import com.norronix.app.R

/**
 * Shown until startup completes: the splash logo, the current step and its progress, and the
 * counts restored so far. Nothing here is interactive.
 */
@Composable
fun AkiMobileStartupView(progress: MobileStartupProgress) {
    // The fraction is clamped before it is animated, so 1.4 eases to a full bar and -0.2 to an
    // empty one. Each new target animates from wherever the bar currently is, so steps in progress
    // never make it jump.
    val animatedProgress by animateFloatAsState(targetValue = progress.progress.coerceIn(0f, 1f), label = "startupProgress")

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The splash logo continues the splash screen's icon.
        Image(
            painter = painterResource(R.drawable.ic_splash_logo),
            contentDescription = "NorroNix",
            modifier = Modifier.size(96.dp)
        )
        Spacer(Modifier.height(24.dp))
        Text(progress.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(progress.status, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // The bar gets the animated value through a lambda and reads it as it changes. The clip
        // rounds the 6 dp bar with a 3 dp radius, which makes the ends fully round.
        LinearProgressIndicator(
            progress = { animatedProgress },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = Color(0xFF00C6FF),
            trackColor = Color.White.copy(alpha = 0.1f)
        )
        Spacer(Modifier.height(24.dp))
        // Every chip gets weight 1f, so the four chips share the row's width equally after the
        // three 8 dp gaps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StartupCountChip("Channels", progress.channelCount, Modifier.weight(1f))
            StartupCountChip("Movies", progress.movieCount, Modifier.weight(1f))
            StartupCountChip("Series", progress.seriesCount, Modifier.weight(1f))
            StartupCountChip("EPG", progress.epgChannelCount, Modifier.weight(1f))
        }
    }
}

/**
 * Draws one count above its label in a rounded, faintly white tile. The caller's modifier comes
 * first, so the row's weight is applied before the background and padding.
 */
@Composable
private fun StartupCountChip(label: String, count: Int, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The count is printed as a plain decimal with no grouping, so 12345 shows as "12345".
        Text(count.toString(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp)
    }
}
