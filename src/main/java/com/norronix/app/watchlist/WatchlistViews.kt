/*
 * Compose UI for a watchlist held in a `WatchlistStore` that each composable gets from the context
 * and whose `entries` flow it reads as state. `WatchlistEntryButton` toggles a single entry: it
 * opens the editor to add it or removes it directly. `WatchlistAccessButton` opens a list dialog,
 * which can hand off to `WatchlistResolverDialog`, where a typed title is matched against the
 * given movies and series. A chosen match flows into `WatchlistEditor` for a language preference,
 * whose save click is built by `WatchlistEditorSaveLauncher`. UI state lives in remembered
 * `mutableStateOf` holders, some passed as `State` objects into helper functions so they can
 * change the caller's state, and `WatchlistError` shows whichever message holder is non-null.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlinx.coroutines.launch

/**
 * Add/remove toggle for one entry: the label and the click both depend on whether a stored entry
 * `matches` the given one, so the button flips as soon as the store's entries change.
 */
@Composable
fun WatchlistEntryButton(entry: WatchlistEntry) {
    val context = LocalContext.current
    // Remembered so recomposition keeps the same store reference, which also keeps the
    // `LaunchedEffect` key below stable.
    val store = remember { WatchlistStore.get(context) }
    val entries by store.entries.collectAsState()
    val scope = rememberCoroutineScope()
    var showEditor by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the collected entries; null means the entry is not
    // stored yet.
    val existing = entries.firstOrNull { it.matches(entry) }

    // Keyed on the remembered store, so the refresh runs once when the button enters composition
    // rather than on each recomposition.
    LaunchedEffect(store) {
        try {
            store.refresh()
        } catch (e: Exception) {
            errorMessage = e.message ?: "Unable to load watchlist."
        }
    }

    // Disabled while a removal runs, so a second tap cannot start another `remove` for the same
    // entry.
    OutlinedButton(
        enabled = !working,
        onClick = {
            if (existing == null) showEditor = true
            else scope.launch {
                working = true
                // A stored entry whose `id` is null is not removed, and no error is raised; the
                // button simply stays on "Remove".
                runCatching { existing.id?.let { store.remove(it) } }
                    .onFailure { errorMessage = it.message }
                working = false
            }
        }
    ) { Text(if (existing != null) "Remove from Watchlist" else "Add to Watchlist") }

    if (showEditor) {
        WatchlistEditor(entry, isNew = true, onDismiss = { showEditor = false })
    }
    WatchlistError(errorMessage) { errorMessage = null }
}

/**
 * Opens the watchlist dialog, the title resolver, the language editor and the error dialog, each
 * driven by its own remembered flag or value here.
 */
@Composable
fun WatchlistAccessButton(
    movies: List<Movie>,
    series: List<Series>,
    onMovie: (Movie) -> Unit,
    onSeries: (Series) -> Unit
) {
    val context = LocalContext.current
    val store = remember { WatchlistStore.get(context) }
    val entriesState = store.entries.collectAsState()
    val scope = rememberCoroutineScope()
    // Each holder is kept both as a `State` object for `AccessButtonDialogContent` and as a
    // delegated var, so reads and writes on either side act on the same state.
    val showWatchlistState = remember { mutableStateOf(false) }
    var showWatchlist by showWatchlistState
    val showResolverState = remember { mutableStateOf(false) }
    var showResolver by showResolverState
    val editingState = remember { mutableStateOf<WatchlistEntry?>(null) }
    var editing by editingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val workingState = remember { mutableStateOf(false) }

    OutlinedButton(onClick = { showWatchlist = true }) { Text("Watchlist") }

    // The list dialog and the resolver are exclusive: setting `showResolver` removes this branch,
    // which also cancels the effect below.
    if (showWatchlist && !showResolver) {
        // The effect starts whenever this branch enters composition, so the store refreshes on
        // each opening of the list and again on returning from the resolver; `loading` brackets
        // the call even when it throws.
        LaunchedEffect(store) {
            loading = true
            try {
                store.refresh()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Unable to load watchlist."
            } finally {
                loading = false
            }
        }
        Dialog(onDismissRequest = { showWatchlist = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                AccessButtonDialogContent(
                    context, scope, showResolverState, loadingState, entriesState, movies, series, onMovie, onSeries,
                    showWatchlistState, errorState, workingState, editingState, store
                )
            }
        }
    }

    // Shown only while `showWatchlist` is also true, so closing the watchlist hides the resolver
    // too.
    if (showWatchlist && showResolver) {
        WatchlistResolverDialog(
            movies = movies,
            series = series,
            onDismiss = { showResolver = false }
        )
    }
    // A non-null `editing` opens the editor for an existing entry, with no language options
    // passed.
    editing?.let { WatchlistEditor(it, isNew = false, onDismiss = { editing = null }) }
    WatchlistError(errorMessage) { errorMessage = null }
}

/**
 * Shows nothing while `message` is null; the OK button and an outside tap both call `onDismiss`,
 * which every caller uses to clear its message.
 */
@Composable
private fun WatchlistError(message: String?, onDismiss: () -> Unit) {
    message?.let {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
            title = { Text("Unable to save") },
            text = { Text(it) }
        )
    }
}

/**
 * Dialog for an entry's preferred language, offering the given options as radio rows plus free
 * text. Saving is done by the launcher, which receives the saving, preference and error holders so
 * it can update them.
 */
@Composable
private fun WatchlistEditor(
    entry: WatchlistEntry,
    isNew: Boolean,
    languages: List<WatchlistLanguageOption> = emptyList(),
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val store = remember { WatchlistStore.get(context) }
    val scope = rememberCoroutineScope()
    // Keyed on `entry.id`, so a different entry id resets the field to that entry's stored
    // preference, with null becoming an empty string.
    val preferredState = remember(entry.id) { mutableStateOf(entry.preferredLanguage.orEmpty()) }
    var preferred by preferredState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // While saving, both an outside tap and the Cancel button are blocked, so the dialog cannot
    // close mid-save.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text(if (isNew) "Add to Watchlist" else "Language preference") },
        text = {
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())
            ) {
                Text(entry.title)
                languages.forEach { option ->
                    TextButton(onClick = WatchlistEditorLanguageSelect(option, preferredState)) {
                        // Selection is a plain string comparison with the text field, so typing an
                        // option's exact name by hand also marks that option.
                        RadioButton(selected = preferred == option.name, onClick = null)
                        Text(option.name)
                    }
                }
                OutlinedTextField(
                    value = preferred,
                    onValueChange = { preferred = it },
                    label = { Text("Preferred language") },
                    singleLine = true
                )
                Text("You can save a preference even when provider audio languages are unknown.")
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = WatchlistEditorSaveLauncher(scope, isNew, store, entry, onDismiss, savingState, preferredState, errorState),
                content = watchlistEditorSaveLabel(savingState)
            )
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Matches a typed title, optional year and type against the given movies and series through
 * `WatchlistTitleResolver`, then passes the chosen match to the editor as a new entry.
 */
@Composable
private fun WatchlistResolverDialog(
    movies: List<Movie>,
    series: List<Series>,
    onDismiss: () -> Unit
) {
    // Rebuilt when either list changes; `resolution` is keyed on the resolver, so a stale result
    // is dropped at the same time.
    val resolver = remember(movies, series) { WatchlistTitleResolver(movies, series) }
    val context = LocalContext.current
    val store = remember { WatchlistStore.get(context) }
    val entries by store.entries.collectAsState()
    var title by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    var type by remember { mutableStateOf<String?>(null) }
    var resolution by remember(resolver) { mutableStateOf<WatchlistTitleResolution?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<WatchlistEntry?>(null) }
    var previewLanguages by remember { mutableStateOf<List<WatchlistLanguageOption>>(emptyList()) }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Add existing title", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                // Keeps only digits and at most four of them: "19a85x" becomes "1985" and "20245"
                // becomes "2024". An empty field gives a null year from `toIntOrNull`.
                OutlinedTextField(year, { year = it.filter(Char::isDigit).take(4) }, label = { Text("Year (optional)") }, singleLine = true)
                // Sets `type` to "movie" or "series"; until one is picked it stays null and is
                // passed to `resolve` as null.
                Row { TextButton(onClick = { type = "movie" }) { RadioButton(type == "movie", null); Text("Movie") }
                    TextButton(onClick = { type = "series" }) { RadioButton(type == "series", null); Text("V") } }
                // Each press resolves again from the current fields and clears any earlier error.
                Button(onClick = {
                    resolution = resolver.resolve(title, year.toIntOrNull(), type)
                    error = null
                }) { Text("Preview") }

                resolution?.let { selected ->
                    when (selected.status) {
                        WatchlistResolutionStatus.NEEDS_SELECTION -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Choose the intended title in the existing verified library.")
                            // Picking a candidate replaces the ambiguous result with a ready
                            // result holding only that candidate.
                            selected.candidates.forEach { item ->
                                Button(onClick = {
                                    resolution = selected.copy(candidates = listOf(item), isExactTitleMatch = true)
                                }) { Text(item.label) }
                            }
                            // Clearing sets `resolution` to null, which hides the whole result
                            // section until the next Preview.
                            TextButton(onClick = { resolution = null }) { Text("Clear selection") }
                        }
                        WatchlistResolutionStatus.READY -> {
                            // Only the first candidate is used for a match. It may be null, and then
                            // no entry is made from it.
                            val candidate = selected.candidates.firstOrNull()
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("${candidate?.entry?.title} ${candidate?.entry?.year?.let { "($it)" } ?: ""}")
                                // `selectedEntry` is looked up by the candidate's id; a null
                                // result sets the error instead of opening the editor.
                                OutlinedButton(onClick = {
                                    val entry = candidate?.let { selected.selectedEntry(it.id) }
                                    if (entry == null) error = "Verified source not ready."
                                    else {
                                        // The candidate's languages are stored before `preview` so
                                        // the editor opens with its options.
                                        previewLanguages = candidate?.languages.orEmpty()
                                        preview = entry
                                    }
                                }) { Text("Choose language") }
                            }
                        }
                        WatchlistResolutionStatus.NOT_FOUND -> Text("No verified match found. Check the title and try again.")
                        WatchlistResolutionStatus.NEEDS_TITLE -> Text("Enter a title.")
                    }
                }
                // Shows the store's current entries in a fixed 160 dp list, so a long watchlist
                // scrolls inside the dialog.
                if (entries.isNotEmpty()) {
                    Text("Current Watchlist")
                    LazyColumn(modifier = Modifier.height(160.dp)) { items(entries) { Text("${it.title} ${it.kind}") } }
                }
                // The same `error` state also drives the `WatchlistError` dialog below, so
                // dismissing that dialog removes this inline text too.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row { TextButton(onClick = onDismiss) { Text("Close") }; Spacer(Modifier.weight(1f)) }
            }
        }
    }

    // The editor opens as a separate dialog over the resolver, which stays composed; dismissing
    // the editor only clears `preview`.
    preview?.let {
        WatchlistEditor(
            entry = it,
            isNew = true,
            languages = previewLanguages,
            onDismiss = { preview = null }
        )
    }
    WatchlistError(error) { error = null }
}
