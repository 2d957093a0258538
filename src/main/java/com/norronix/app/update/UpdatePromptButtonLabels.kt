/*
 * Defines two fixed text labels as Compose lambdas with a RowScope receiver, the shape Material3
 * button content slots take.
 */
package com.norronix.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Later")
}
internal val updateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Update")
}
