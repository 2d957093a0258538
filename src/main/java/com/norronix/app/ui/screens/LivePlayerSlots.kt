/*
 * Supplies fixed pieces of live-player UI as composable lambdas: a buffering spinner, a reconnect
 * label, back and split-view icons, and two icon-plus-text labels. The spinner and reconnect label
 * are top-level vals, and the object only points at them, so both names refer to one lambda
 * instance. Labels with a RowScope receiver can only fill row-based slots such as button content.
 * None of them holds state or reads anything except constants, so sharing one instance of each
 * across callers changes nothing visible.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Spinner shown while the live stream first buffers. */
internal val livePlayerBufferingSpinner: @Composable () -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.padding(20.dp).size(32.dp),
        color = Color(0xFF00C6FF),
        strokeWidth = 2.dp,
    )
}

/** Label of the "Reconnect now" button on the interrupted-stream card. */
internal val livePlayerReconnectLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Reconnect now",
        color = Color(0xFF00C6FF),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Each lambda is held once in this object, so every caller shares the same instance rather than
 * allocating a new one on each recomposition.
 */
object LivePlayerSlots {

    /**
     * This is the same instance as livePlayerBufferingSpinner. The 20dp padding is added around
     * the 32dp spinner, so it takes 20 + 32 + 20 = 72dp on each side.
     */
    internal val bufferingSpinner: @Composable () -> Unit = livePlayerBufferingSpinner

    /**
     * This is the same lambda as livePlayerReconnectLabel, so the text, colour and size are edited
     * only in that top-level val.
     */
    internal val reconnectLabel: @Composable RowScope.() -> Unit = livePlayerReconnectLabel

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = null,
            tint = Color.White,
        )
    }

    /**
     * With no visible text beside this icon, this label is what accessibility services announce.
     */
    internal val splitViewIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FullscreenExit,
            contentDescription = "Split View",
            tint = Color(0xFF00C6FF),
        )
    }

    /**
     * The RowScope receiver means this can only be invoked from a row-based content slot. The 6dp
     * spacer separates the 18dp icon from the label.
     */
    internal val audioCaptionsLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Subtitles,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Audio & Captions",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Built the same way as audioCaptionsLabel: an 18dp decorative white icon, a 6dp gap, then
     * 11sp bold white text, so the two buttons look alike. The icon has no description because the
     * text beside it names the action.
     */
    internal val tvGuideLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "TV Guide",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
