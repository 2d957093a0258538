package com.norronix.app.assistant

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class AssistantWatchlistActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty title, and a longer title is cut to 1000 characters.
        val title = intent.getStringExtra("title").orEmpty().take(1000)
        setContent { MaterialTheme { Surface { AssistantWatchlistFlow(title, ::finish) } } }
    }
}
