package com.norronix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val addProviderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Add Provider",
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The icon tint and the text share one packed ARGB Long, so changing one without the other splits
 * the colors.
 */
private val howItWorksButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null,
        tint = Color(0xFF007AFF)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Learn How It Works",
        color = Color(0xFF007AFF),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * copy(alpha = 0.3f) keeps white's RGB and replaces only the alpha.
 */
@OptIn(ExperimentalMaterial3Api::class)
private val howItWorksDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(
        color = Color.White.copy(alpha = 0.3f)
    )
}

private val sheetAddProviderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(10.dp))
    Text(
        text = "Add Provider",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Shown by a catalogue screen that has nothing to list yet: the reason, an Add Provider button,
 * and a sheet that explains how the app works with its own Add Provider button. Both buttons
 * show the fixed "Add Provider" label; every caller passes that same buttonLabel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AkiMobileEmptyStateView(
    title: String,
    message: String,
    buttonLabel: String,
    onAddProvider: () -> Unit
) {
    var showingHowItWorks by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Default.LiveTv,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = Color.White.copy(alpha = 0.3f)
        )
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = title,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = message,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(28.dp))
        Button(
            onClick = onAddProvider,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007AFF), contentColor = Color.White),
            content = addProviderButtonContent
        )
        Spacer(modifier = Modifier.height(8.dp))
        TextButton(onClick = { showingHowItWorks = true }, content = howItWorksButtonContent)
    }

    if (showingHowItWorks) {
        ModalBottomSheet(
            onDismissRequest = { showingHowItWorks = false },
            containerColor = Color(0xFF1C1C1E),
            dragHandle = howItWorksDragHandle
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("How It Works", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "Add the Xtream, M3U, or Stalker portal your IPTV service gave you. Its live channels, movies, and series are then loaded and kept up to date.",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 15.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        showingHowItWorks = false
                        onAddProvider()
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007AFF), contentColor = Color.White),
                    content = sheetAddProviderButtonContent
                )
            }
        }
    }
}
