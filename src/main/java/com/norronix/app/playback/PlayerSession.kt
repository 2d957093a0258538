/*
 * Wraps a lazily built ExoPlayer and turns its listener callbacks into StateFlows for the screens:
 * state, playing flag, tracks, video size, position, duration and speed. play stores the source
 * and calls prepare, which loads the media and starts a once-a-second position poll; errors on
 * live sources re-run prepare after a growing delay. Track picks go through
 * trackSelectionParameters and return as fresh lists via onTracksChanged. stop empties the player
 * and keeps it; release frees it and cancels the scope.
 */
package com.norronix.app.playback

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One ExoPlayer shared by the live and VOD players. The player is built on first use, on the main
 * thread; its state, tracks, quality and position are published as StateFlows for the screens.
 */
class PlayerSession(private val context: Context) {
    /**
     * Main-thread scope, so reconnect and polling coroutines touch the player on the thread it is
     * built on; SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The source being played; reconnects and retry read it, and it is null after stop, so a later
     * error is not retried.
     */
    private var source: PlaybackSource? = null
    private var reconnectJob: Job? = null
    private var positionJob: Job? = null
    private var exoPlayer: ExoPlayer? = null

    /** Called on every state change, so the view model can report playback to its monitor. */
    var onStateChanged: ((PlaybackState) -> Unit)? = null

    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    val state: StateFlow<PlaybackState> = _state.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    /**
     * Number of automatic live reconnects since the stream last reached READY, or since play,
     * retry or reconnectLiveStream.
     */
    private val _reconnectAttempt = MutableStateFlow(0)
    val reconnectAttempt: StateFlow<Int> = _reconnectAttempt.asStateFlow()
    private val _audioTracks = MutableStateFlow<List<MediaTrackOption>>(emptyList())
    val audioTracks: StateFlow<List<MediaTrackOption>> = _audioTracks.asStateFlow()
    private val _subtitleTracks = MutableStateFlow<List<MediaTrackOption>>(emptyList())
    val subtitleTracks: StateFlow<List<MediaTrackOption>> = _subtitleTracks.asStateFlow()
    /**
     * True until an audio track is picked by hand; selectAutomaticAudioTrack sets it back.
     */
    private val _automaticAudioSelection = MutableStateFlow(true)
    val automaticAudioSelection: StateFlow<Boolean> = _automaticAudioSelection.asStateFlow()
    private val _videoQuality = MutableStateFlow<PlaybackVideoQuality?>(null)
    val videoQuality: StateFlow<PlaybackVideoQuality?> = _videoQuality.asStateFlow()
    /**
     * Polled once a second rather than pushed, so it can lag the player by up to that long.
     */
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    /**
     * Kept apart from the player so a speed set before the player exists is applied when it is
     * built.
     */
    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> setState(PlaybackState.Buffering)
                Player.STATE_READY -> {
                    // A stream that plays again ends the reconnect attempts.
                    _reconnectAttempt.value = 0
                    // READY means Playing when the player wants to play, otherwise Paused.
                    setState(if (exoPlayer?.playWhenReady == true) PlaybackState.Playing else PlaybackState.Paused)
                }
                Player.STATE_ENDED -> setState(PlaybackState.Ended)
                // IDLE is left alone: stop sets Idle itself and errors are handled in
                // onPlayerError.
                Player.STATE_IDLE -> Unit
            }
            // Refreshed on every state change; an unknown duration (C.TIME_UNSET) is published as
            // 0.
            _duration.value = exoPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
            // Only a READY player maps isPlaying to Playing or Paused, so a pause while buffering
            // does not hide the Buffering state.
            if (exoPlayer?.playbackState == Player.STATE_READY) {
                setState(if (isPlaying) PlaybackState.Playing else PlaybackState.Paused)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val current = source
            // Live streams reconnect on their own a few times before the failure is shown.
            if (current != null && current.isLive && _reconnectAttempt.value < MAX_RECONNECT_ATTEMPTS) {
                // Delays grow with the attempt: 2 s, 4 s, then 6 s; with the counter at 3 the next
                // error shows Failed and resets it to 0.
                val attempt = _reconnectAttempt.value + 1
                _reconnectAttempt.value = attempt
                reconnectJob?.cancel()
                reconnectJob = scope.launch {
                    delay(RECONNECT_DELAY_MS * attempt)
                    prepare(current, 0L)
                }
                return
            }
            _reconnectAttempt.value = 0
            setState(PlaybackState.Failed(error.message ?: error.errorCodeName))
        }

        override fun onTracksChanged(tracks: Tracks) {
            publishTracks(tracks)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            _videoQuality.value = videoSize.takeIf { it.height > 0 }?.let { PlaybackVideoQuality(it.width, it.height) }
        }
    }

    /** The ExoPlayer, built on first use; the player view attaches to it. */
    val player: ExoPlayer
        get() = exoPlayer ?: ExoPlayer.Builder(context).build().also {
            it.addListener(listener)
            it.setPlaybackSpeed(_playbackSpeed.value)
            exoPlayer = it
        }

    fun play(source: PlaybackSource) {
        this.source = source
        _reconnectAttempt.value = 0
        reconnectJob?.cancel()
        prepare(source, source.startPositionMs)
    }

    private fun prepare(source: PlaybackSource, positionMs: Long) {
        val p = player
        // Cleared so the previous stream's size is not shown while the new one loads.
        _videoQuality.value = null
        // Published before loading so the screen reacts at once; setState drops the repeat if the
        // listener reports Buffering again.
        setState(PlaybackState.Buffering)
        try {
            p.setMediaItem(MediaItem.fromUri(source.url), positionMs)
            p.prepare()
            p.playWhenReady = true
        } catch (e: Exception) {
            setState(PlaybackState.Failed(e.message ?: e.javaClass.simpleName))
        }
        startPositionUpdates()
    }

    private fun startPositionUpdates() {
        // Only one polling loop runs at a time; stop cancels it and the next prepare starts a new
        // one.
        if (positionJob?.isActive == true) return
        positionJob = scope.launch {
            while (isActive) {
                exoPlayer?.let { _currentPosition.value = it.currentPosition }
                delay(1000)
            }
        }
    }

    private fun setState(state: PlaybackState) {
        // Equal states are dropped, so onStateChanged fires only on a real change; two Failed
        // states with the same message count as equal.
        if (_state.value == state) return
        _state.value = state
        onStateChanged?.invoke(state)
    }

    fun togglePlayPause() {
        // Does nothing until a player exists; the seek and track methods below follow the same
        // rule.
        val p = exoPlayer ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    fun seekTo(positionMs: Long) {
        val p = exoPlayer ?: return
        // Negative targets clamp to 0, e.g. seekBy(-10000) at 4000 ms seeks to 0.
        p.seekTo(positionMs.coerceAtLeast(0L))
        _currentPosition.value = p.currentPosition
    }

    fun seekBy(deltaMs: Long) {
        val p = exoPlayer ?: return
        seekTo(p.currentPosition + deltaMs)
    }

    /** Prepares the current source again, from where it stopped. */
    fun retry() {
        val current = source ?: return
        _reconnectAttempt.value = 0
        reconnectJob?.cancel()
        // VOD resumes from the last polled position; live restarts with position 0.
        prepare(current, if (current.isLive) 0L else _currentPosition.value)
    }

    /** Starts the live stream again from the live edge. */
    fun reconnectLiveStream() {
        val current = source ?: return
        _reconnectAttempt.value = 0
        reconnectJob?.cancel()
        prepare(current, 0L)
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        exoPlayer?.setPlaybackSpeed(speed)
    }

    fun selectAudioTrack(option: MediaTrackOption) = selectAudioTrack(option.groupIndex, option.trackIndex)

    fun selectAudioTrack(groupIndex: Int, trackIndex: Int) = selectTrack(groupIndex, trackIndex, C.TRACK_TYPE_AUDIO)

    fun selectSubtitleTrack(option: MediaTrackOption) = selectSubtitleTrack(option.groupIndex, option.trackIndex)

    fun selectSubtitleTrack(groupIndex: Int, trackIndex: Int) = selectTrack(groupIndex, trackIndex, C.TRACK_TYPE_TEXT)

    private fun selectTrack(groupIndex: Int, trackIndex: Int, type: Int) {
        val p = exoPlayer ?: return
        // Indices must match the player's current track groups; an out-of-range index, a group of
        // another type or an unsupported track is ignored.
        val group = p.currentTracks.groups.getOrNull(groupIndex) ?: return
        if (group.type != type || !group.isTrackSupported(trackIndex)) return
        // Re-enables the type in case subtitles were turned off, and replaces any earlier override
        // of this type.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
        if (type == C.TRACK_TYPE_AUDIO) _automaticAudioSelection.value = false
    }

    /** Drops any chosen audio track so the player picks one again. */
    fun selectAutomaticAudioTrack() {
        _automaticAudioSelection.value = true
        val p = exoPlayer ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()
    }

    fun disableSubtitles() {
        val p = exoPlayer ?: return
        // Clears any picked subtitle and disables the type; selecting a subtitle track enables it
        // again.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }

    private fun publishTracks(tracks: Tracks) {
        val audio = mutableListOf<MediaTrackOption>()
        val text = mutableListOf<MediaTrackOption>()
        // groupIndex counts every group, including the skipped non-audio, non-text ones, so it
        // lines up with currentTracks.groups in selectTrack.
        tracks.groups.forEachIndexed { groupIndex, group ->
            val target = when (group.type) {
                C.TRACK_TYPE_AUDIO -> audio
                C.TRACK_TYPE_TEXT -> text
                else -> return@forEachIndexed
            }
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                // Unlabelled tracks fall back to their language, then to a name numbered within
                // the type: after a labelled first audio track, an audio track with neither label
                // nor language becomes "Track 2".
                target += MediaTrackOption(
                    groupIndex = groupIndex,
                    trackIndex = trackIndex,
                    label = format.label ?: format.language ?: "Track ${target.size + 1}",
                    language = format.language,
                    selected = group.isTrackSelected(trackIndex),
                    supported = group.isTrackSupported(trackIndex),
                )
            }
        }
        _audioTracks.value = audio
        _subtitleTracks.value = text
    }

    /** Stops playback and forgets the source; the player stays for the next one. */
    fun stop() {
        source = null
        reconnectJob?.cancel()
        positionJob?.cancel()
        _reconnectAttempt.value = 0
        exoPlayer?.let {
            it.stop()
            it.clearMediaItems()
        }
        _isPlaying.value = false
        _audioTracks.value = emptyList()
        _subtitleTracks.value = emptyList()
        _videoQuality.value = null
        setState(PlaybackState.Idle)
    }

    fun release() {
        stop()
        exoPlayer?.release()
        exoPlayer = null
        // Cancelling the scope means reconnects and position polling launched later never run.
        scope.cancel()
    }

    private companion object {
        const val MAX_RECONNECT_ATTEMPTS = 3
        /**
         * Base reconnect delay, multiplied by the attempt number.
         */
        const val RECONNECT_DELAY_MS = 2_000L
    }
}
