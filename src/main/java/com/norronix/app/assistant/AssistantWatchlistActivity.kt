/*
 * Lets the user find a provider title and add it to the watchlist in three stages: search results,
 * a chosen candidate with a language preference, and a pending confirmation. The activity takes a
 * title from its launch intent and hosts the composable flow, passing finish as the close action.
 * All state lives in remembered Compose holders. Which section shows depends on which of search,
 * selected and confirmation are set, and busy disables the controls while an engine call runs.
 */
package com.norronix.app.assistant

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AssistantWatchlistActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty title, and the text is capped at 1000 characters, the
        // same cap the title field applies to edits.
        val title = intent.getStringExtra("title").orEmpty().take(1000)
        setContent { MaterialTheme { Surface { AssistantWatchlistFlow(title, ::finish) } } }
    }
}

@Composable
fun AssistantWatchlistFlow(initialTitle: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val engine = remember { AssistantWatchlistEngine.get(context) }
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf(initialTitle) }
    // Several states are kept as MutableState objects, not only as delegated vars, so the suspend
    // helpers below can read and set them directly.
    val searchState = remember { mutableStateOf<JSONObject?>(null) }
    var search by searchState
    val selectedState = remember { mutableStateOf<JSONObject?>(null) }
    var selected by selectedState
    val languageState = remember { mutableStateOf("") }
    var language by languageState
    val confirmationState = remember { mutableStateOf<JSONObject?>(null) }
    var confirmation by confirmationState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Keyed on Unit, this runs once when the flow first appears and searches only when the launch
    // title is non-blank.
    LaunchedEffect(Unit) { if (title.isNotBlank()) runSearch(scope, engine, { busy = it }, { title }, { search = it }, { selected = null }, { confirmation = null }, { message = it }) }
    Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Add to NorroNix watchlist", style = MaterialTheme.typography.headlineSmall)
        // The title is locked while a confirmation is pending, so the prepared request keeps
        // matching what is shown.
        OutlinedTextField(title, { title = it.take(1000) }, label = { Text("Title") }, enabled = !busy && confirmation == null)
        if (confirmation == null) Button(onClick = { runSearch(scope, engine, { busy = it }, { title }, { search = it }, { selected = null }, { confirmation = null }, { message = it }) }, enabled = !busy) { Text("Search") }
        // The result list hides once a candidate is chosen or a confirmation exists. Because
        // search is kept, Back brings the list back.
        search?.takeIf { confirmation == null && selected == null }?.let { result ->
            val candidates = result.getJSONArray("candidates")
            if (candidates.length() == 0) Text("No matching provider titles. Try the full title or refresh NorroNix.")
            for (index in 0 until candidates.length()) {
                val candidate = candidates.getJSONObject(index)
                // optString turns a JSON null into the text "null", so that text is filtered out
                // here and the language field starts blank.
                OutlinedButton(onClick = { selected = candidate; language = result.optString("preferredLanguage").takeIf { it != "null" }.orEmpty() }, enabled = !busy) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text("${candidate.getString("title")} · ${candidate.optString("year").takeIf { it != "null" } ?: "Year unknown"} · ${candidate.getString("kind")}")
                        // The description shows only when it is non-blank, and it is cut to its
                        // first 160 characters.
                        candidate.optString("description").takeIf { it != "null" && it.isNotBlank() }?.let { Text(it.take(160)) }
                    }
                }
            }
            // More replaces the current page with the one at nextOffset rather than appending it.
            // It also clears any selection, confirmation and message.
            if (!result.isNull("nextOffset")) TextButton(onClick = { runSearch(scope, engine, { busy = it }, { title }, { search = it }, { selected = null }, { confirmation = null }, { message = it }, result.getInt("nextOffset")) }, enabled = !busy) { Text("More") }
        }
        selected?.takeIf { confirmation == null }?.let { candidate ->
            Text(candidate.getString("title"))
            val languages = candidate.getJSONArray("languages")
            for (index in 0 until languages.length()) {
                val item = languages.getJSONObject(index)
                // Tapping a label copies the provider's language name into the free-text field
                // below.
                TextButton({ language = item.getString("name") }, enabled = !busy) { Text("${item.getString("name")} (provider label)") }
            }
            // The user may type a value of their own; it is capped at 120 characters.
            OutlinedTextField(language, { language = it.take(120) }, label = { Text("Preferred language or audio type") }, enabled = !busy)
            Text("Provider labels do not guarantee audio availability. Leave blank for no preference.")
            // A blank language means no preference; the engine trims the value.
            Button(onClick = {
                scope.launch { prepareSelection(engine, context, candidate, busyState, searchState, languageState, confirmationState, messageState, selectedState) }
            }, enabled = !busy) { Text("Prepare") }
            // Clearing the selection returns to the retained result list.
            TextButton({ selected = null }, enabled = !busy) { Text("Back") }
        }
        confirmation?.let { pending ->
            Text(pending.getString("prompt"))
            Button(onClick = {
                scope.launch {
                    // The helper gets the state holders themselves, so it can set busy, message,
                    // confirmation, selection and search while the coroutine runs.
                    confirmSelection(engine, context, pending, busyState, messageState, confirmationState, selectedState, searchState)
                    // Success clears the confirmation; the engine's message is then also shown as a toast.
                    if (confirmation == null) Toast.makeText(context, message.orEmpty(), Toast.LENGTH_SHORT).show()
                }
            }, enabled = !busy) { Text("Confirm") }
        }
        // This shows either the fixed failure text from runSearch or a message set by the helpers.
        message?.let { Text(it) }
        // Reads "Done" once a final message is showing and nothing is pending.
        // A request still prepared is canceled before closing.
        TextButton({ scope.launch { cancelPreparedAndClose(engine, context, confirmationState, onClose) } }, enabled = !busy) { Text(if (message != null && confirmation == null) "Done" else "Cancel") }
    }
}

/**
 * The title is passed as a lambda so it is read when the search starts, which picks up the latest
 * edit, not the value at composition.
 */
private fun runSearch(scope: CoroutineScope, engine: AssistantWatchlistEngine, setBusy: (Boolean) -> Unit, title: () -> String, setSearch: (JSONObject?) -> Unit, clearSelection: () -> Unit, clearConfirmation: () -> Unit, setMessage: (String?) -> Unit, offset: Int = 0) {
    // Selection, confirmation and message are cleared only after a search succeeds. Any exception
    // keeps the previous results and shows a fixed hint instead. The finally block resets busy on
    // both paths.
    scope.launch { setBusy(true); try { setSearch(engine.search(title(), offset)); clearSelection(); clearConfirmation(); setMessage(null) } catch (_: Exception) { setMessage("Open NorroNix to load or refresh your provider catalog, then try again.") } finally { setBusy(false) } }
}
