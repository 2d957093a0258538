/*
 * Lazy-list item content that draws a full-width outlined search field bound two-way to a shared
 * query state. The field shows searchQuery.value and writes each edit straight back into it, so
 * typing recomposes the field and reaches anything else that reads the same query.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SearchFieldContent(private val searchQuery: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The same colors are used focused and unfocused, so only colors left at their defaults
        // change with focus. The search icon has a null content description, so screen readers
        // skip it.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember { { value: String -> searchQuery.value = value } },
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    tint = Color(0xFF70716A),
                )
            },
            placeholder = { Text("Search providers…", color = Color(0xFF70716A)) },
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color.White.copy(alpha = 0.04f),
                unfocusedContainerColor = Color.White.copy(alpha = 0.04f),
                focusedBorderColor = Color.White.copy(alpha = 0.10f),
                unfocusedBorderColor = Color.White.copy(alpha = 0.10f),
            ),
        )
    }
}
