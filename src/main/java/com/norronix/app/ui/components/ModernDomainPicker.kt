package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.data.entities.ProviderEntity

@Composable
fun ModernDomainPicker(
    showPicker: Boolean,
    selectedName: String,
    domains: List<ProviderEntity>,
    onDomainSelect: (String?) -> Unit
) {
    // showPicker only gives the menu's starting state; the chip opens it and a choice closes it.
    var expanded by remember(showPicker) { mutableStateOf(showPicker) }

    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Dns, contentDescription = null, modifier = Modifier.size(16.dp), tint = AkiAccent)
            Text(selectedName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.6f))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A null id stands for every provider.
            DropdownMenuItem(
                text = { Text("All Providers") },
                onClick = {
                    onDomainSelect(null)
                    expanded = false
                }
            )
            domains.forEach { domain ->
                DropdownMenuItem(
                    text = { Text(domain.name) },
                    onClick = {
                        onDomainSelect(domain.id)
                        expanded = false
                    }
                )
            }
        }
    }
}
