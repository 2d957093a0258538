/*
 * Draws the local-file picker button content as a folder icon, an 8 dp gap and a label. The label
 * says playlist for tab 1 and XMLTV guide otherwise. Reading selectedTab.value during composition
 * makes the label recompose whenever the tab changes.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AddProviderSheetIconContent(
    val selectedTab: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Default.FolderOpen,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (selectedTab.value == 1) "Choose local playlist" else "Choose local XMLTV guide",
            fontSize = 12.sp,
        )
    }
}
