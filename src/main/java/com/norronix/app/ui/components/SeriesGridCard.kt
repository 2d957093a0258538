package com.norronix.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.norronix.app.models.Series

@Composable
fun SeriesGridCard(series: Series, onClick: (Series) -> Unit) {
    // Fills its grid cell; the cover keeps a 2:3 poster shape.
    SeriesCard(series, onClick = { onClick(series) }, modifier = Modifier.fillMaxWidth())
}
