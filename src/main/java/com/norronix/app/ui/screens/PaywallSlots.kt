/*
 * Provides fixed paywall content as composable lambdas. These are button labels for a free scan,
 * restoring Pro, sending a device invite and linking a device, plus a restore icon and a list of
 * four Pro features separated by dividers. Most take a RowScope receiver, which ties them to
 * row-based slots such as button content. featureList takes a ColumnScope and lays out its own
 * inner column. The first two labels set their colours, but the restore icon and the two
 * icon-plus-text labels set no tint or colour. Those take the content colour of whatever slot they
 * are placed in, so the same lambda can look different in different buttons.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each piece of fixed slot content is kept as a val here, so one lambda instance is created once
 * and reused on every call instead of rebuilt each time.
 */
object PaywallSlots {
    /**
     * It has no RowScope receiver, unlike the others, so it fits a slot that takes plain
     * composable content.
     */
    internal val startFreeScanLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Start Free Scan",
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            color = PaywallAccent
        )
    }
    /**
     * Unlike startFreeScanLabel, which uses PaywallAccent, this text is fixed white. It stays
     * white whatever content colour its button provides.
     */
    internal val restoreProLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Restore Pro",
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            color = Color.White
        )
    }
    /**
     * With a null contentDescription, screen readers skip this icon, so the control's meaning must
     * come from text elsewhere in it.
     */
    internal val restoreIcon: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Icon(imageVector = Icons.Default.Restore, contentDescription = null, modifier = Modifier.size(15.dp))
    }
    /**
     * A 17 dp icon plus an 8 dp spacer starts the label 25 dp in. linkDeviceLabel uses the same sizes,
     * so both labels line up.
     */
    internal val sendDeviceInviteLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Icon(imageVector = Icons.Default.StarBorder, contentDescription = null, modifier = Modifier.size(17.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text(
            text = "Send Device Invite",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Uses the same layout as sendDeviceInviteLabel: a 17dp icon, an 8dp gap and 12sp bold text.
     * No colour is set, so the enclosing button's content colour styles both the icon and the
     * text.
     */
    internal val linkDeviceLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Icon(imageVector = Icons.Default.Link, contentDescription = null, modifier = Modifier.size(17.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text(
            text = "Already have Pro? Link Device",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * spacedBy puts 10 dp between every child, dividers included, so each divider sits 10 dp from
     * the rows on either side.
     */
    internal val featureList: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows and dividers alternate, so four rows need three dividers. Adding a row means
            // adding a divider before it as well.
            PaywallFeatureRow(
                Icons.Default.Dns,
                "Multiple Providers",
                "Add and manage more than one Xtream, M3U, XMLTV, or Stalker source."
            )
            // White at 0.08 alpha gives a faint line. All three dividers use the same colour, so
            // change them together.
            androidx.compose.material3.Divider(color = Color.White.copy(alpha = 0.08f))
            // Arguments are positional: an icon, a short title, then a longer sentence. Keep that
            // order when adding rows.
            PaywallFeatureRow(
                Icons.Default.Devices,
                "Cross-Device Pro",
                "Link your Pro access to supported phones, TVs, and computers."
            )
            androidx.compose.material3.Divider(color = Color.White.copy(alpha = 0.08f))
            PaywallFeatureRow(
                Icons.Default.Sync,
                "Cloud Progress",
                "Sync favorites and watch progress through your linked Pro license."
            )
            androidx.compose.material3.Divider(color = Color.White.copy(alpha = 0.08f))
            // The last row has no divider after it, so the list ends on a row rather than a line.
            PaywallFeatureRow(
                Icons.Default.CloudSync,
                "Preference Sync",
                "Keep supported app preferences consistent across linked devices."
            )
        }
    }
}
