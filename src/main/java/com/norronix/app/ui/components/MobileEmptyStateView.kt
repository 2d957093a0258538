package com.norronix.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val lambda1: @Composable RowScope.() -> Unit = {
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
private val lambda2: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null,
        tint = Color(4278221567)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Learn How It Works",
        color = Color(4278221567),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * copy(alpha = 0.3f) keeps white's RGB and replaces only the alpha.
 */
private val lambda3: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(
        color = Color.White.copy(alpha = 0.3f)
    )
}

private val lambda4: @Composable RowScope.() -> Unit = {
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
