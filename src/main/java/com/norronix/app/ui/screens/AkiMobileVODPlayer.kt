/*
 * Plays a movie or episode full screen and undoes the screen changes when it leaves. On entry it
 * locks landscape (outside multi-window), hides the system bars and keeps the screen on; a dispose
 * object restores all of this. A second dispose object saves playback progress whenever the
 * content id changes or the screen goes away. The screen stacks layers in order: the video
 * surface, a gesture layer holding auto-hiding controls, buffering and failure cards, an
 * unsupported-audio dialog, and option menus. Control visibility and the three menu flags are
 * MutableState objects shared between the top level, the controls and the auto-hide timer. Click
 * handlers are small function classes that read viewModel.playerSession on every call.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.ui.AspectRatioFrameLayout
import com.google.android.gms.cast.framework.CastButtonFactory
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Episode
import com.norronix.app.playback.AkiPlayerView
import com.norronix.app.playback.MediaTrackOption
import com.norronix.app.playback.PlaybackState
import com.norronix.app.ui.components.PlayerGestureDetector
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * onClose is called by the back button and by the unsupported-audio dialog; nothing in this screen
 * closes itself.
 */
@Composable
fun AkiMobileVODPlayer(viewModel: AkiViewModel, onClose: () -> Unit) {
    // Starts true, so the controls are visible when the player opens. A tap flips it, and the
    // auto-hide effect sets it to false.
    val isVisible = remember { mutableStateOf(true) }
    val showAudioSubMenu = remember { mutableStateOf(false) }
    val showSpeedMenu = remember { mutableStateOf(false) }
    val showLibraryMenu = remember { mutableStateOf(false) }
    val playerState by viewModel.playerSession.state.collectAsState()
    val isPlaying by viewModel.playerSession.isPlaying.collectAsState()
    val audioTracks by viewModel.playerSession.audioTracks.collectAsState()
    val hasAutomaticAudioSelection by viewModel.playerSession.automaticAudioSelection.collectAsState()
    val subtitleTracks by viewModel.playerSession.subtitleTracks.collectAsState()
    // Kept as a State rather than a delegate so it can be passed down into VodControlsContent,
    // where its value is read.
    val playbackSpeed = viewModel.playerSession.playbackSpeed.collectAsState()
    // Toggled by a double tap. It switches the video between filling the screen with cropping
    // (zoom) and fitting inside it.
    var zoomEnabled by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val view = LocalView.current
    // Fetched once and remembered, and the same preferences object is handed to SaveCaptionSize.
    val captionPreferences = remember { context.getSharedPreferences("norronix_player_preferences", Context.MODE_PRIVATE) }
    // Shared with the live player; 20 sp is the Medium caption size.
    val captionSizeSp = remember { mutableFloatStateOf(captionPreferences.getFloat("caption_size_sp", 20f)) }
    // The movie or episode being played; its progress is saved when it is left.
    val targetId = viewModel.playerSessionSource?.takeUnless { it.isLive }?.contentID

    // Keyed on Unit, so this runs once when the player enters composition. The dispose object it
    // returns undoes the changes when the player leaves.
    DisposableEffect(Unit) {
        val activity = context as? Activity
        val window = activity?.window
        // Read only once, at entry, and handed to the dispose object. Restoring therefore skips
        // the orientation exactly when entry skipped it.
        val isInMultiWindow = activity?.isInMultiWindowMode == true
        // Landscape only outside multi-window mode; bars and keep-screen-on follow the window.
        if (!isInMultiWindow) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        window?.let { systemWindow ->
            val controller = WindowCompat.getInsetsController(systemWindow, view)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // The bars stay hidden, but a swipe from the edge shows them for a moment.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            systemWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        FullscreenRestoreOnDispose(isInMultiWindow, activity, window, view)
    }

    // Keyed on the id, so switching episode also saves the outgoing one.
    DisposableEffect(targetId) {
        // This instance holds the id from when it was created. When the id changes, it saves the
        // old id with the position the session reports at that moment.
        PersistPlaybackProgressOnDispose(targetId, viewModel)
    }

    // Relaunches whenever either track list changes and only writes the labels to the debug log.
    LaunchedEffect(audioTracks, subtitleTracks) {
        Log.d(
            "AkiVOD",
            "Audio tracks: ${audioTracks.joinToString(transform = AudioTrackLabel)}; " +
                "subtitle tracks: ${subtitleTracks.joinToString(transform = SubtitleTrackLabel)}"
        )
    }

    // Auto-hide
    LaunchedEffect(isVisible.value, isPlaying, showAudioSubMenu.value, showSpeedMenu.value, showLibraryMenu.value) {
        // Controls stay up while paused or while a menu is open.
        if (isVisible.value && isPlaying && !showAudioSubMenu.value && !showSpeedMenu.value && !showLibraryMenu.value) {
            // Any change to a key cancels this delay and starts the effect again. For example,
            // pausing after 3 s, or opening a menu, cancels the pending hide. Resuming play
            // restarts the full 5 s.
            delay(5000)
            isVisible.value = false
        }
    }

    // Children draw in order: video, then the gesture layer with controls, then buffering and
    // failure cards, then the dialog and menus on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Caption size and resize mode are passed again on every recomposition, so changing either
        // one updates the running view.
        AkiPlayerView(
            session = viewModel.playerSession,
            modifier = Modifier.fillMaxSize(),
            subtitleTextSizeSp = captionSizeSp.floatValue,
            resizeMode = if (zoomEnabled) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        )

        // Volume: the delta is scaled by the stream's maximum and clamped. With max 15, current 7
        // and delta 0.2, the result is 7 + 3 = 10. Flag 0 sets the level without showing the
        // system volume panel.
        PlayerGestureDetector(
            onVolumeChange = { delta ->
                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                val next = (current + delta * max).roundToInt().coerceIn(0, max)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
            },
            onBrightnessChange = { delta ->
                val window = (context as? Activity)?.window
                if (window != null) {
                    val attrs = window.attributes
                    // A negative screenBrightness means the window has no override, so the gesture
                    // starts from 0.5.
                    val current = attrs.screenBrightness.takeIf { it >= 0f } ?: 0.5f
                    // Clamped to 0.05..1 so the screen never goes fully dark; for example 0.5 +
                    // 0.3 gives 0.8.
                    attrs.screenBrightness = (current + delta).coerceIn(0.05f, 1f)
                    // The attributes object is assigned back to the window, so the new brightness
                    // takes effect.
                    window.attributes = attrs
                }
            },
            onDoubleTap = {
                zoomEnabled = !zoomEnabled
            },
            content = {
                Box(modifier = Modifier.fillMaxSize().clickable(onClick = remember { ToggleVisibility(isVisible) })) {
                    // The clickable box sits outside AnimatedVisibility, so taps still reach
                    // ToggleVisibility while the controls are hidden. That is how a tap brings
                    // them back.
                    AnimatedVisibility(
                        visible = isVisible.value,
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // Runs inside the AnimatedVisibility content, which satisfies
                        // VodControlsContent's receiver.
                        VodControlsContent(viewModel, onClose, playbackSpeed, showAudioSubMenu, showSpeedMenu, showLibraryMenu)
                    }
                }
            }
        )

        // The spinner card shows only while the session reports Buffering and disappears on any
        // other state.
        if (playerState is PlaybackState.Buffering) {
            Surface(modifier = Modifier.align(Alignment.Center), shape = RoundedCornerShape(18.dp), color = Color.Black.copy(alpha = 0.68f)) {
                CircularProgressIndicator(modifier = Modifier.padding(18.dp).size(36.dp), color = Color(0xFF00C6FF), strokeWidth = 3.dp)
            }
        }
        // Drawn only for the Failed state, showing the failure's message and a Retry button.
        val failure = playerState as? PlaybackState.Failed
        if (failure != null) {
            Surface(modifier = Modifier.align(Alignment.Center), shape = RoundedCornerShape(18.dp), color = Color.Black.copy(alpha = 0.72f)) {
                Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Playback failed", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(failure.message, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    // Retry reads the session at click time, so it retries whichever session is
                    // current then.
                    TextButton(onClick = RetryPlayback(viewModel)) { Text("Retry", color = Color(0xFF00C6FF)) }
                }
            }
        }

        // Every audio track is one the device cannot decode: the notice stays until the player closes.
        if (audioTracks.isNotEmpty() && audioTracks.none { it.supported }) {
            // The only button calls onClose. An empty track list never reaches this dialog.
            AlertDialog(
                onDismissRequest = DismissUnsupportedAudioAction,
                confirmButton = { TextButton(onClick = onClose) { Text("Close Player") } },
                title = { Text("Audio not supported") },
                text = { Text("This device cannot play the audio of this title.") }
            )
        }

        if (showAudioSubMenu.value) {
            AkiPlayerOverlay("Audio & Subtitles", onDismiss = { showAudioSubMenu.value = false }) {
                Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    Column {
                        Text("AUDIO", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // When automatic selection is on, only this row is marked, because every
                        // track row below also requires it to be off.
                        OverlayOptionItem("Automatic", hasAutomaticAudioSelection, onClick = SelectAutomaticAudio(viewModel))
                        audioTracks.forEach { option ->
                            val tag = if (option.supported) "" else " • Unsupported"
                            // Unsupported tracks are listed with a tag but disabled, so they
                            // cannot be picked.
                            OverlayOptionItem("${option.label}$tag", option.selected && !hasAutomaticAudioSelection, enabled = option.supported, onClick = SelectAudioTrack(viewModel, option))
                        }
                    }
                    Column {
                        Text("SUBTITLES", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // "Off" is marked exactly when no subtitle track reports itself selected.
                        OverlayOptionItem("Off", subtitleTracks.none { it.selected }, onClick = DisableSubtitles(viewModel))
                        subtitleTracks.forEach { option ->
                            val tag = if (option.supported) "" else " • Unsupported"
                            OverlayOptionItem("${option.label}$tag", option.selected, enabled = option.supported, onClick = SelectSubtitleTrack(viewModel, option))
                        }
                    }
                    Column {
                        Text("CAPTION SIZE", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        // A size is marked by exact float match with the stored size. A stored
                        // value that is not one of these four marks no row.
                        listOf("Small" to 16f, "Medium" to 20f, "Large" to 26f, "Extra Large" to 32f).forEach { (label, size) ->
                            OverlayOptionItem(label, captionSizeSp.floatValue == size, onClick = SaveCaptionSize(size, captionPreferences, captionSizeSp))
                        }
                    }
                }
            }
        }

        if (showSpeedMenu.value) {
            AkiPlayerOverlay("Playback Speed", onDismiss = { showSpeedMenu.value = false }) {
                Column {
                    // Labels come from Float.toString, so 1f reads "1.0x" and 0.5f reads "0.5x".
                    // The current speed is marked by exact equality.
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                        OverlayOptionItem("${speed}x", playbackSpeed.value == speed, onClick = SpeedOptionSelected(viewModel, speed, showSpeedMenu))
                    }
                }
            }
        }

        if (showLibraryMenu.value) {
            AkiPlayerOverlay("Episodes", onDismiss = { showLibraryMenu.value = false }) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // sortedWith returns a new list on each recomposition, so the order in
                    // viewModel.seriesSeasons is left as it is.
                    viewModel.seriesSeasons.sortedWith(SeasonNumberComparator()).forEach { season ->
                        Column {
                            Text(season.name.uppercase(), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(10.dp))
                            // The episode whose id equals targetId is marked as the one playing.
                            season.episodes.sortedWith(EpisodeNumberComparator()).forEach { episode ->
                                OverlayOptionItem("${episode.episodeNumber}. ${episode.title}", episode.id == targetId, onClick = SelectEpisodeAndCloseMenu(viewModel, episode, showLibraryMenu))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the controls layer: a top bar with back, title and cast button; centre skip and play
 * buttons; and a bottom seek bar with option buttons. Menu buttons only call back to the parent,
 * which owns the menu flags.
 */
@Composable
fun VODControlsOverlay(
    viewModel: AkiViewModel,
    onBack: () -> Unit,
    playbackSpeed: Float,
    onAudioSubClick: () -> Unit,
    onSpeedClick: () -> Unit,
    onLibraryClick: () -> Unit,
) {
    val isPlaying by viewModel.playerSession.isPlaying.collectAsState()
    val position by viewModel.playerSession.currentPosition.collectAsState()
    val duration by viewModel.playerSession.duration.collectAsState()
    // While the thumb is dragged the slider shows the drag, and the seek happens on release.
    var dragPosition by remember { mutableStateOf<Float?>(null) }
    // Episodes of the open series are offered only while an episode is playing.
    val hasLibrary = viewModel.selectedVOD == null && viewModel.seriesSeasons.isNotEmpty()

    // Safe-drawing insets keep the buttons clear of cutouts and of system bars shown by a swipe.
    Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The dark-to-clear gradients at the top and bottom keep white text readable over bright
        // video.
        Box(modifier = Modifier.fillMaxWidth().height(140.dp).align(Alignment.TopCenter).background(
            Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.8f), Color.Transparent))
        ))
        Box(modifier = Modifier.fillMaxWidth().height(180.dp).align(Alignment.BottomCenter).background(
            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f)))
        ))

        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            IconButton(onClick = onBack, modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape)) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            // The title comes from the session source first, then the selected movie's name, and
            // is empty if neither exists.
            Text(
                viewModel.playerSessionSource?.title ?: viewModel.selectedVOD?.name.orEmpty(),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The factory runs when the view is created and builds a MediaRouteButton set up for
            // Cast.
            AndroidView(factory = CreateCastButton, modifier = Modifier.size(48.dp))
        }

        Row(
            modifier = Modifier.align(Alignment.Center),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(40.dp)
        ) {
            // seekBy takes milliseconds, so -10_000 skips back 10 seconds and the button below
            // skips forward 10.
            IconButton(onClick = { viewModel.playerSession.seekBy(-10_000L) }) {
                Icon(Icons.Default.Replay10, contentDescription = "Back 10 seconds", tint = Color.White, modifier = Modifier.size(36.dp))
            }
            IconButton(onClick = { viewModel.playerSession.togglePlayPause() }, modifier = Modifier.size(72.dp).background(Color.White.copy(alpha = 0.12f), CircleShape)) {
                Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (isPlaying) "Pause" else "Play", tint = Color.White, modifier = Modifier.size(44.dp))
            }
            IconButton(onClick = { viewModel.playerSession.seekBy(10_000L) }) {
                Icon(Icons.Default.Forward10, contentDescription = "Forward 10 seconds", tint = Color.White, modifier = Modifier.size(36.dp))
            }
        }

        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // While dragging, the label follows the thumb. Dragging to 125000f reads "2:05"
                // before any seek happens.
                Text(formatPlaybackTime((dragPosition?.toLong() ?: position)), color = Color.White, fontSize = 12.sp)
                // With duration 0 the range becomes 0..1 and the slider is disabled, which keeps
                // the range non-empty. The value is clamped into that range. On release it seeks
                // once to the dragged point and then goes back to following the position.
                Slider(
                    value = (dragPosition ?: position.toFloat()).coerceIn(0f, duration.coerceAtLeast(1L).toFloat()),
                    onValueChange = { dragPosition = it },
                    onValueChangeFinished = {
                        dragPosition?.let { viewModel.playerSession.seekTo(it.toLong()) }
                        dragPosition = null
                    },
                    valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                    enabled = duration > 0,
                    colors = SliderDefaults.colors(thumbColor = Color(0xFF00C6FF), activeTrackColor = Color(0xFF00C6FF)),
                    modifier = Modifier.weight(1f)
                )
                Text(formatPlaybackTime(duration), color = Color.White, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TextButton(onClick = onAudioSubClick) { VodControlLabel(Icons.Default.Subtitles, "Audio & Subtitles") }
                TextButton(onClick = onSpeedClick) { VodControlLabel(Icons.Default.Speed, "${playbackSpeed}x") }
                // The Episodes button appears only when hasLibrary is true; otherwise the row has
                // just two buttons.
                if (hasLibrary) {
                    TextButton(onClick = onLibraryClick) { VodControlLabel(Icons.Default.VideoLibrary, "Episodes") }
                }
            }
        }
    }
}

/**
 * Emits an icon, a gap and a label into the caller's scope. Inside a TextButton's row they line up
 * side by side.
 */
@Composable
private fun VodControlLabel(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(Modifier.width(6.dp))
    Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

// 3725000 ms reads "1:02:05"; under an hour "2:05".
private fun formatPlaybackTime(ms: Long): String {
    // Negative input counts as 0, and whole-second division drops the milliseconds, so 999 ms
    // reads "0:00".
    val total = ms.coerceAtLeast(0L) / 1000
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    // Minutes are not padded when there are no hours, so 65000 ms reads "1:05".
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}

/**
 * Declared on AnimatedVisibilityScope so it is only callable inside the visibility block. The
 * three remembered lambdas have no keys; they capture the MutableState objects, which the parent
 * remembers for the screen's lifetime.
 */
@Composable
private fun AnimatedVisibilityScope.VodControlsContent(
    viewModel: AkiViewModel,
    onBack: () -> Unit,
    playbackSpeed: State<Float>,
    showAudioSubMenu: MutableState<Boolean>,
    showSpeedMenu: MutableState<Boolean>,
    showLibraryMenu: MutableState<Boolean>,
) {
    // playbackSpeed.value is read here, so a speed change recomposes this function and the speed
    // label with it.
    VODControlsOverlay(
        viewModel = viewModel,
        onBack = onBack,
        playbackSpeed = playbackSpeed.value,
        onAudioSubClick = remember { { showAudioSubMenu.value = true } },
        onSpeedClick = remember { { showSpeedMenu.value = true } },
        onLibraryClick = remember { { showLibraryMenu.value = true } },
    )
}

/**
 * Each handler class is a () -> Unit, so an instance can be passed straight as an onClick.
 */
private class SelectAutomaticAudio(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        // playerSession is read on each click, not fixed at construction.
        viewModel.playerSession.selectAutomaticAudioTrack()
    }
}

/**
 * The track is fixed when the menu row is built; its indices are applied to whatever session is
 * current at click time.
 */
private class SelectAudioTrack(
    private val viewModel: AkiViewModel,
    private val track: MediaTrackOption,
) : () -> Unit {
    override fun invoke() {
        // Uses groupIndex and trackIndex captured when this handler was built.
        viewModel.playerSession.selectAudioTrack(track.groupIndex, track.trackIndex)
    }
}

private class SelectSubtitleTrack(
    private val viewModel: AkiViewModel,
    private val track: MediaTrackOption,
) : () -> Unit {
    override fun invoke() {
        // Uses groupIndex and trackIndex captured when this handler was built.
        viewModel.playerSession.selectSubtitleTrack(track.groupIndex, track.trackIndex)
    }
}

private class DisableSubtitles(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        // playerSession is read on each click, so the current session is affected.
        viewModel.playerSession.disableSubtitles()
    }
}

/**
 * Used by the caption-size rows. The size is fixed per row, and the preferences and state are
 * shared with the player screen.
 */
private class SaveCaptionSize(
    private val size: Float,
    private val captionPreferences: SharedPreferences,
    private val captionSizeSp: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // State changes first so captions redraw at once; apply() then persists asynchronously.
        captionSizeSp.floatValue = size
        captionPreferences.edit().putFloat("caption_size_sp", size).apply()
    }
}

private class RetryPlayback(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        // playerSession is read on each click, so the current session retries.
        viewModel.playerSession.retry()
    }
}

/**
 * The parent remembers one instance, so the clickable always gets the same handler object.
 */
private class ToggleVisibility(
    private val isVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call flips the value; two calls restore the original state.
        isVisible.value = !isVisible.value
    }
}

/**
 * Used as the transform for joinToString when logging. It prints the label followed by a braced
 * language, selected and supported summary.
 */
private object AudioTrackLabel : (MediaTrackOption) -> CharSequence {
    /**
     * A null language is shown as "und" rather than "null".
     */
    override fun invoke(track: MediaTrackOption): CharSequence =
        "${track.label}{language=${track.language ?: "und"},selected=${track.selected},supported=${track.supported}}"
}

private object SubtitleTrackLabel : (MediaTrackOption) -> CharSequence {
    /**
     * Same format as audio labels; a null language prints "und".
     */
    override fun invoke(track: MediaTrackOption): CharSequence =
        "${track.label}{language=${track.language ?: "und"},selected=${track.selected},supported=${track.supported}}"
}

/**
 * Returned from DisposableEffect(targetId). It runs when the id changes and when the player leaves
 * composition.
 */
private class PersistPlaybackProgressOnDispose(
    private val targetId: String?,
    private val viewModel: AkiViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is saved without a targetId; position is stored divided by 1000.0, so 90500
        // becomes 90.5.
        if (targetId != null) {
            // The position is read at dispose time, so it is wherever playback stood when the
            // episode switched or the screen closed.
            viewModel.persistPlaybackProgress(
                targetId,
                viewModel.playerSession.currentPosition.value / 1000.0
            )
        }
    }
}

/**
 * Reverses the entry effect's orientation, system-bar and keep-screen-on changes, and also clears
 * any brightness the gesture set.
 */
private class FullscreenRestoreOnDispose(
    private val isInMultiWindow: Boolean,
    private val activity: Activity?,
    private val window: Window?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Orientation is left alone in multi-window mode; otherwise resetting to unspecified
        // releases any lock.
        if (!isInMultiWindow) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // With no window, system bars stay hidden and keep-screen-on stays set.
        window?.let { systemWindow ->
            val controller = WindowCompat.getInsetsController(systemWindow, view)
            // Bars come back and the screen may sleep again once the player is gone.
            controller.show(WindowInsetsCompat.Type.systemBars())
            systemWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The brightness gesture's override ends with the player.
            systemWindow.attributes = systemWindow.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        }
    }
}

private class SelectEpisodeAndCloseMenu(
    private val viewModel: AkiViewModel,
    private val episode: Episode,
    private val showLibraryMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Runs before selectEpisode so progress is saved while the outgoing episode is current.
        viewModel.persistCurrentPlaybackProgress()
        // Switching the episode changes targetId, which also disposes and re-creates the progress
        // effect.
        viewModel.selectEpisode(episode)
        // Closing the menu last means the list is hidden once the new episode has been requested.
        showLibraryMenu.value = false
    }
}

/**
 * One shared instance serves as the AndroidView factory for every cast button.
 */
private object CreateCastButton : (Context) -> androidx.mediarouter.app.MediaRouteButton {
    /**
     * A failed Cast setup is only logged; the unconfigured button is still returned.
     */
    override fun invoke(ctx: Context): androidx.mediarouter.app.MediaRouteButton =
        androidx.mediarouter.app.MediaRouteButton(ctx).also { button ->
            try { CastButtonFactory.setUpMediaRouteButton(ctx, button) }
            catch (e: Exception) { Log.e("AkiCast", "Cast setup failed", e) }
        }
}
