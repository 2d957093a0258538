/*
 * Full-screen live TV player in Compose. It collects the player session's playback flows, switches
 * the activity to landscape immersive mode for as long as it is shown, and stacks these layers:
 * video, gesture handling, a fading controls overlay, buffering and reconnect banners, and the
 * guide and track sheets. Overlay visibility is local state that a tap toggles and a five-second
 * timer clears, and an open guide or tracks sheet pauses that timer. The controls overlay matches
 * the selected channel's EPG entries against the view model's clock to show the current programme
 * with a progress bar, and offers a carousel of up to 15 channels.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.ui.AspectRatioFrameLayout
import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiPlayerView
import com.norronix.app.playback.PlaybackState
import com.norronix.app.ui.components.PlayerGestureDetector
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun AkiMobileLivePlayer(viewModel: AkiViewModel, onBack: () -> Unit) {
    // Starts true so the controls appear on entry, and the auto-hide timer below can then clear it
    // once playback is running.
    var isVisible by remember { mutableStateOf(true) }
    // Each collected flow triggers recomposition when the session emits, so the banners and sheets
    // follow playback without polling.
    val playerState by viewModel.playerSession.state.collectAsState()
    val isPlaying by viewModel.playerSession.isPlaying.collectAsState()
    val reconnectAttempt by viewModel.playerSession.reconnectAttempt.collectAsState()
    val audioTracks by viewModel.playerSession.audioTracks.collectAsState()
    val hasAutomaticAudioSelection by viewModel.playerSession.automaticAudioSelection.collectAsState()
    val subtitleTracks by viewModel.playerSession.subtitleTracks.collectAsState()
    val videoQuality by viewModel.playerSession.videoQuality.collectAsState()
    var zoomEnabled by remember { mutableStateOf(false) }
    var showingGuide by remember { mutableStateOf(false) }
    var showingTracks by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val view = LocalView.current
    // The caption size is kept in this preferences file so the choice survives leaving and
    // reopening the player.
    val playerPreferences = remember { context.getSharedPreferences("norronix_player_preferences", Context.MODE_PRIVATE) }
    // The 20sp default equals the "Medium" preset below, so a first run shows Medium as selected.
    var subtitleSize by remember { mutableFloatStateOf(playerPreferences.getFloat("caption_size_sp", 20f)) }

    DisposableEffect(Unit) {
        // With no Activity there is no window to change, so setup is skipped and disposal does
        // nothing.
        val activity = context as? Activity ?: return@DisposableEffect onDispose { }
        val window = activity.window ?: return@DisposableEffect onDispose { }
        val insetsController = WindowCompat.getInsetsController(window, view)
        // Read once so disposal undoes exactly what setup applied; in multi-window mode the
        // orientation and system bars are left alone and only keep-screen-on is set.
        val isInMultiWindow = activity.isInMultiWindowMode
        if (!isInMultiWindow) {
            // Lets the video draw behind the hidden system bars instead of inside their insets.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // A swipe from the edge brings the bars back briefly, and they hide again without any
            // code here.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Cutout modes exist only from API 28, and short-edge mode lets landscape video extend
            // into a notch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val attrs = window.attributes
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = attrs
            }
        }
        // Set in both window modes, so it is cleared unconditionally on dispose.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // The orientation goes back to unspecified, not to whatever was requested before entry.
        onDispose {
            if (!isInMultiWindow) {
                insetsController.show(WindowInsetsCompat.Type.systemBars())
                WindowCompat.setDecorFitsSystemWindows(window, true)
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The brightness gesture's override ends with the player.
            window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        }
    }

    // Auto-hide
    LaunchedEffect(isVisible, isPlaying, showingGuide, showingTracks) {
        // All four keys restart this effect, so a change during the delay cancels the pending hide
        // and the five seconds start again; while paused or with a sheet open, nothing hides the
        // overlay.
        if (isVisible && isPlaying && !showingGuide && !showingTracks) {
            delay(5000)
            isVisible = false
        }
    }

    // Children draw in order, so the video sits at the bottom and the banners and sheets above the
    // gesture layer.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AkiPlayerView(
            session = viewModel.playerSession,
            modifier = Modifier.fillMaxSize(),
            subtitleTextSizeSp = subtitleSize,
            resizeMode = if (zoomEnabled) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        )

        // The delta is a fraction of the full range: with a max of 15, a current volume of 7 and a
        // delta of 0.1, 7 + 1.5 = 8.5 rounds to 9, clamped to 0..15; flag 0 shows no system volume
        // UI.
        PlayerGestureDetector(
            onVolumeChange = { delta ->
                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                val next = (current + delta * max).roundToInt().coerceIn(0, max)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
            },
            onBrightnessChange = { delta ->
                val activity = context as? Activity
                val window = activity?.window
                if (window != null) {
                    // The attributes are read, changed and reassigned, because changing the copy
                    // alone does not reach the window.
                    val attrs = window.attributes
                    // A negative brightness means no override is set, so the first gesture starts
                    // from 0.5; for example a delta of 0.1 gives 0.6.
                    val current = attrs.screenBrightness.takeIf { it >= 0f } ?: 0.5f
                    // The 0.05 floor stops the gesture from turning the screen fully dark.
                    attrs.screenBrightness = (current + delta).coerceIn(0.05f, 1f)
                    window.attributes = attrs
                }
            },
            onDoubleTap = {
                zoomEnabled = !zoomEnabled
            },
            content = {
                Box(modifier = Modifier.fillMaxSize().clickable { isVisible = !isVisible }) {
                    // The clickable box toggles visibility on each tap, so tapping the video shows
                    // or hides the fading controls.
                    AnimatedVisibility(
                        visible = isVisible,
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // The quality label is null until the session reports a video quality, and
                        // the overlay then leaves it out.
                        LiveControlsOverlay(viewModel, videoQuality?.displayLabel, onBack, onGuide = { showingGuide = true }, onTracks = { showingTracks = true })
                    }
                }
            }
        )

        // The spinner appears only for buffering with no reconnect running, which keeps it and the
        // reconnect banner from ever showing together.
        if (playerState is PlaybackState.Buffering && reconnectAttempt == 0) {
            Surface(modifier = Modifier.align(Alignment.Center), shape = RoundedCornerShape(18.dp), color = Color.Black.copy(alpha = 0.68f)) {
                LivePlayerSlots.bufferingSpinner()
            }
        }
        // Shown after a failure or while reconnect attempts count up; a non-zero attempt shows the
        // banner even when the state is not Failed.
        if (playerState is PlaybackState.Failed || reconnectAttempt > 0) {
            Surface(modifier = Modifier.align(Alignment.Center), shape = RoundedCornerShape(18.dp), color = Color.Black.copy(alpha = 0.72f)) {
                Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color(0xFF00C6FF), strokeWidth = 2.dp)
                    // For example, attempt 2 reads "Reconnecting live stream… attempt 2", and a
                    // failure with no attempt reads "Live stream interrupted".
                    Text(if (reconnectAttempt > 0) "Reconnecting live stream… attempt $reconnectAttempt" else "Live stream interrupted", color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = ReconnectStreamAction(viewModel), content = LivePlayerSlots.reconnectLabel)
                }
            }
        }

        if (showingGuide) {
            // The guide's close callback clears the flag, which also lets the auto-hide timer run
            // again.
            AkiMobileEPGGuide(viewModel) { showingGuide = false }
        }

        if (showingTracks) {
            // Dismissing the sheet clears the flag, and the auto-hide effect restarts because it
            // is keyed on it.
            AkiPlayerOverlay("Audio & Subtitles", onDismiss = { showingTracks = false }) {
                Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    Column {
                        Text("AUDIO", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // Automatic is marked from the session's flag, not from any single track.
                        OverlayOptionItem("Automatic", hasAutomaticAudioSelection, onClick = { viewModel.playerSession.selectAutomaticAudioTrack() })
                        if (audioTracks.isEmpty()) {
                            Text("No alternate audio tracks are available for this channel.", color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                        } else audioTracks.forEach { option ->
                            val tag = if (option.supported) "" else " • Unsupported"
                            // A track is marked only when automatic selection is off, so Automatic
                            // and a specific track never both look chosen; unsupported tracks stay
                            // listed but disabled.
                            OverlayOptionItem("${option.label}$tag", option.selected && !hasAutomaticAudioSelection, enabled = option.supported) { viewModel.playerSession.selectAudioTrack(option) }
                        }
                    }
                    Column {
                        Text("SUBTITLES", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // "Off" is marked whenever no subtitle track reports itself as selected.
                        OverlayOptionItem("Off", subtitleTracks.none { it.selected }, onClick = { viewModel.playerSession.disableSubtitles() })
                        subtitleTracks.forEach { option ->
                            val tag = if (option.supported) "" else " • Unsupported"
                            // Each row's selected mark comes straight from the session's track
                            // state, so more than one row could be marked if the session reports
                            // it.
                            OverlayOptionItem("${option.label}$tag", option.selected, enabled = option.supported) { viewModel.playerSession.selectSubtitleTrack(option) }
                        }
                    }
                    Column {
                        Text("CAPTION SIZE", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // Presets are matched by exact float equality, so a stored size outside
                        // these four marks none of them; a tap updates the state at once and
                        // writes to preferences in the background.
                        listOf("Small" to 16f, "Medium" to 20f, "Large" to 26f, "Extra Large" to 32f).forEach { (label, size) ->
                            OverlayOptionItem(label, subtitleSize == size) { subtitleSize = size; playerPreferences.edit().putFloat("caption_size_sp", size).apply() }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun LiveControlsOverlay(viewModel: AkiViewModel, qualityLabel: String?, onBack: () -> Unit, onGuide: () -> Unit, onTracks: () -> Unit) {
    // With no selected channel the overlay draws nothing at all.
    val selectedChannel = viewModel.selectedChannel ?: return
    // Safe-drawing insets keep the controls clear of cutouts and of bars revealed by a swipe.
    Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // Top Gradient
        Box(modifier = Modifier.fillMaxWidth().height(140.dp).align(Alignment.TopCenter).background(
            Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.8f), Color.Transparent))
        ))

        // Bottom Gradient
        Box(modifier = Modifier.fillMaxWidth().height(260.dp).align(Alignment.BottomCenter).background(
            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f)))
        ))

        // Top Controls
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons in this row call onBack.
                IconButton(onClick = onBack, modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape), content = LivePlayerSlots.backIcon)
                IconButton(onClick = onBack, modifier = Modifier.background(Color(0xFF00C6FF).copy(alpha = 0.15f), CircleShape).border(1.dp, Color(0xFF00C6FF).copy(alpha = 0.3f), CircleShape), content = LivePlayerSlots.splitViewIcon)
            }

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(selectedChannel.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // A channel with no guide data gets an empty list, so the lookup below falls
                // through to "NOW PLAYING".
                val entries = viewModel.epgEntries[selectedChannel.id].orEmpty()
                val now = viewModel.currentTime
                // The per-channel offset is in hours and is turned into milliseconds to match
                // entry times (epoch seconds × 1000); an offset of 2 adds 7,200,000 ms.
                val offset = viewModel.getOffsetForChannel(selectedChannel.id) * 3600 * 1000L
                // The first pass takes the entry whose shifted window holds now. The fallback
                // takes the first entry that has started and ended no more than an hour (3,600,000
                // ms) ago, so a programme that ended 20 minutes ago can still show.
                val currentEntry = entries.firstOrNull { now in (it.startDateEpoch * 1000 + offset)..(it.endDateEpoch * 1000 + offset) }
                    ?: entries.firstOrNull { (it.startDateEpoch * 1000 + offset) <= now && (it.endDateEpoch * 1000 + offset) >= now - 3600000 }

                if (currentEntry != null) {
                    Text(currentEntry.title, color = Color(0xFF00C6FF), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Progress is worked out in seconds, so here the offset is applied as hours ×
                    // 3600 rather than in milliseconds.
                    val startTime = currentEntry.startDateEpoch + (viewModel.getOffsetForChannel(selectedChannel.id) * 3600L)
                    val endTime = currentEntry.endDateEpoch + (viewModel.getOffsetForChannel(selectedChannel.id) * 3600L)
                    // The floor of 1 avoids dividing by zero when an entry starts and ends at the
                    // same second.
                    val duration = (endTime - startTime).coerceAtLeast(1)
                    val elapsed = now / 1000 - startTime
                    // For example, start 1000 s, end 4600 s and now 2800 s give 1800 / 3600 = 0.5,
                    // a 100dp fill of the 200dp bar; a fallback entry that has already ended
                    // clamps to a full bar.
                    val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
                    Box(modifier = Modifier.padding(top = 4.dp).width(200.dp).height(2.dp).background(Color.White.copy(alpha = 0.1f), CircleShape)) {
                        Box(modifier = Modifier.fillMaxWidth(progress).height(2.dp).background(Color(0xFF00C6FF), CircleShape))
                    }
                } else {
                    Text("NOW PLAYING", color = Color(0xFF00C6FF), fontSize = 12.sp, fontWeight = FontWeight.Black)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TextButton(onClick = onTracks, content = LivePlayerSlots.audioCaptionsLabel)
                TextButton(onClick = onGuide, content = LivePlayerSlots.tvGuideLabel)
                // The factory builds the cast route view once, and the 48dp size fixes its touch
                // area inside the row.
                AndroidView(
                    factory = CastRouteButtonFactory,
                    modifier = Modifier.size(48.dp)
                )
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(modifier = Modifier.background(Color.Red, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                        Text("LIVE", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
                    }
                    // Hidden when the label is null or blank, leaving only the LIVE badge.
                    if (!qualityLabel.isNullOrBlank()) Text(qualityLabel, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                }
            }
        }

        // Bottom Carousel for quick channel switch
        Column(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Other Channels", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 24.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only the first 15 channels in list order appear, whether or not the selected
                // channel is among them.
                val carousel = viewModel.channels.take(15)
                items(count = carousel.size, itemContent = ChannelItemContent(carousel, selectedChannel, viewModel))
            }
        }
    }
}
