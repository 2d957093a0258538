/*
 * Draws the small, black-weight text label for a button row, choosing its wording from whether an
 * issue was reported.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class DismissButtonLabel(private val hasIssue: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (hasIssue) "Dismiss" else "Continue",
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
