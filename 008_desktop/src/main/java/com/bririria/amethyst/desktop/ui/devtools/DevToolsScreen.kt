/*
 * Hosts three developer tabs under a tab row and switches between them by index. The Kinds tab
 * reuses the shared kind browser with a navigator whose back action closes the tools. The
 * inspector tries the pasted text as an event first, falls back to NIP-19 decoding, and renders
 * each result as label and value rows. The relay probe edits a filter draft and validates it only
 * when Probe is pressed. It owns at most one running probe, which is cancelled when replaced,
 * stopped, or when the tab leaves the screen.
 */
package com.bririria.amethyst.desktop.ui.devtools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.devtools.EventInspectResult
import com.bririria.amethyst.commons.devtools.EventInspection
import com.bririria.amethyst.commons.devtools.EventInspector
import com.bririria.amethyst.commons.devtools.FilterDraft
import com.bririria.amethyst.commons.devtools.KindVariantCollector
import com.bririria.amethyst.commons.devtools.Nip19Encoding
import com.bririria.amethyst.commons.devtools.Nip19Inspection
import com.bririria.amethyst.commons.devtools.Nip19Inspector
import com.bririria.amethyst.commons.devtools.RelayProbeStatus
import com.bririria.amethyst.commons.devtools.RelayProbeViewModel
import com.bririria.amethyst.commons.devtools.SinceWindow
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.devtools.KindBrowserScreen
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import java.time.Instant

/**
 * The developer tools, one tab each: the kinds (a kind opens its usage on the relays), the event
 * and NIP-19 inspector, and the relay probe over the program's [relays] and those NIP-66 monitors report.
 * The kind list's back arrow runs [close].
 */
@Composable
fun DevToolsScreen(
    nav: INav,
    relays: Set<NormalizedRelayUrl>,
    close: () -> Unit,
) {
    // Held with remember, so entering the composition again starts on Kinds.
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            listOf("Kinds", "Inspector", "Relay probe").forEachIndexed { index, name ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(name) })
            }
        }
        // Only 0, 1 and 2 are ever set; anything past 1 shows the probe.
        when (tab) {
            // Delegates every navigation call to nav except popBack, which runs close. It is
            // remembered per nav, so the kind browser keeps one navigator across recompositions.
            0 -> KindBrowserScreen(remember(nav) { object : INav by nav { override fun popBack() = close() } })
            1 -> InspectorTab()
            else -> RelayProbeTab(relays)
        }
    }
}

/**
 * Vertical padding of 2 dp, shared by every Line row.
 */
private val monospace = Modifier.padding(vertical = 2.dp)

@Composable
private fun Line(
    label: String,
    value: String,
    color: Color = Color.Unspecified,
) {
    // The label uses the label style; the value uses a monospace font with the optional color.
    Row(monospace) {
        Text("$label: ", style = MaterialTheme.typography.labelLarge)
        Text(value, fontFamily = FontFamily.Monospace, color = color)
    }
}

/** Paste an event (JSON, a relay frame, an `nembed`) or a NIP-19 code; shows what it holds. */
@Composable
private fun InspectorTab() {
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Event JSON, relay frame or NIP-19 code") },
            minLines = 3,
        )
        // Trimming means surrounding spaces or newlines neither change the result nor trigger a
        // new inspection.
        val trimmed = text.trim()
        // Runs the event parser only when the trimmed text changes, not on every recomposition.
        val event = remember(trimmed) { EventInspector.inspect(trimmed) }
        SelectionContainer {
            Column(Modifier.padding(top = 12.dp)) {
                when {
                    event is EventInspectResult.Parsed -> EventInspectionView(event.inspection)
                    // Unreadable text is reported as a JSON error only when it opens with a brace
                    // or bracket. Anything else, including empty text, goes to the NIP-19
                    // inspector.
                    event is EventInspectResult.Unparseable && (trimmed.startsWith("{") || trimmed.startsWith("[")) ->
                        Text("Not readable: ${event.message}", color = MaterialTheme.colorScheme.error)
                    else -> Nip19InspectionView(remember(trimmed) { Nip19Inspector.inspect(trimmed) })
                }
            }
        }
    }
}

@Composable
private fun EventInspectionView(inspection: EventInspection) {
    // With no issues it shows Valid in green; otherwise the names of all issues are joined after
    // "Flagged".
    if (inspection.issues.isEmpty()) {
        Text("Valid", color = Color(0xFF2E7D32), style = MaterialTheme.typography.titleMedium)
    } else {
        Text("Flagged: " + inspection.issues.joinToString { it.name }, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
    }
    Line("Source", inspection.source.name)
    // The given id is marked against the id recomputed from the event; the computed one is shown
    // only on a mismatch.
    Line("Id", inspection.event.id + if (inspection.idValid) " (matches)" else " (does not match)")
    if (!inspection.idValid) Line("Computed id", inspection.computedId)
    Line("Signature", if (inspection.signatureValid) "valid" else "not valid")
    // Shows the kind number, its name or "(unknown)", and its NIP when known; a kind with neither
    // name nor NIP reads like "30000 (unknown)".
    Line("Kind", "${inspection.event.kind} ${inspection.kindName ?: "(unknown)"}" + (inspection.nip?.let { " · NIP-$it" } ?: ""))
    // The content's format as the kind variant collector classifies it.
    Line("Content", KindVariantCollector.contentFormatOf(inspection.event.content).name)
    Line("Author", inspection.npub)
    Line("note", inspection.note)
    Line("nevent", inspection.nevent)
    // The whole event, pretty-printed, closes the view.
    Text(inspection.prettyJson, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Nip19InspectionView(inspection: Nip19Inspection) {
    when (inspection) {
        // Shown when nothing has been pasted yet.
        Nip19Inspection.Empty -> Text("Paste an event or a NIP-19 code (npub, nsec, note, nprofile, nevent, naddr, nembed).")
        Nip19Inspection.Invalid -> Text("Not an event, an EVENT frame or a NIP-19 code", color = MaterialTheme.colorScheme.error)
        is Nip19Inspection.RawHex -> {
            Text("Hex value", style = MaterialTheme.typography.titleMedium)
            Line("hex", inspection.hex)
            Encodings(inspection.encodings)
        }
        is Nip19Inspection.Decoded -> {
            Text("Decoded ${inspection.prefix}", style = MaterialTheme.typography.titleMedium)
            // A decoded private key gets a warning above its rows.
            if (inspection.isSecret) Text("This is a private key: do not share it.", color = MaterialTheme.colorScheme.error)
            inspection.rows.forEach { Line(it.field.name, it.value) }
            Encodings(inspection.encodings)
        }
    }
}

@Composable
private fun Encodings(encodings: List<Nip19Encoding>) {
    Text("Encodings", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
    // One row for each prefix the value can be encoded as.
    encodings.forEach { Line(it.prefix, it.value) }
}

/**
 * Since presets in seconds: 3 600 is one hour, 86 400 one day, and 604 800 seven days; null sets
 * no lower bound. A chip shows as selected when its window equals draft.since.
 */
private val sinceWindows = listOf("any time" to null, "1 hour" to SinceWindow(3_600), "1 day" to SinceWindow(86_400), "1 week" to SinceWindow(604_800))

/** Compose a filter and ask each relay (the program's, plus those the NIP-66 monitors report) whether it holds matching events. */
@Composable
private fun RelayProbeTab(relays: Set<NormalizedRelayUrl>) {
    // Holds the raw text of each field; nothing is parsed until Probe is pressed.
    var draft by remember { mutableStateOf(FilterDraft()) }
    var discover by remember { mutableStateOf(true) }
    // The last validation failure, cleared by a valid build.
    var invalid by remember { mutableStateOf<FilterDraft.Result.Invalid?>(null) }
    var probe by remember { mutableStateOf<RelayProbeViewModel?>(null) }
    // Keyed on Unit, so it runs once. onDispose reads the probe current at that moment and cancels
    // it when the tab leaves the screen.
    DisposableEffect(Unit) { onDispose { probe?.cancel() } }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each field edit copies the draft with one value replaced.
            OutlinedTextField(draft.kinds, { draft = draft.copy(kinds = it) }, Modifier.weight(1f), label = { Text("kinds") }, singleLine = true)
            OutlinedTextField(draft.limit, { draft = draft.copy(limit = it) }, Modifier.weight(1f), label = { Text("limit") }, singleLine = true)
            OutlinedTextField(draft.search, { draft = draft.copy(search = it) }, Modifier.weight(1f), label = { Text("search") }, singleLine = true)
        }
        OutlinedTextField(draft.authors, { draft = draft.copy(authors = it) }, Modifier.fillMaxWidth(), label = { Text("authors (hex, npub, nprofile)") })
        OutlinedTextField(draft.ids, { draft = draft.copy(ids = it) }, Modifier.fillMaxWidth(), label = { Text("ids (hex, note, nevent)") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(draft.tagName, { draft = draft.copy(tagName = it) }, Modifier.weight(1f), label = { Text("#tag") }, singleLine = true)
            OutlinedTextField(draft.tagValues, { draft = draft.copy(tagValues = it) }, Modifier.weight(3f), label = { Text("tag values") }, singleLine = true)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("since")
            sinceWindows.forEach { (name, window) ->
                FilterChip(selected = draft.since == window, onClick = { draft = draft.copy(since = window) }, label = { Text(name) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Read only when Probe is pressed, so changing it later does not affect a running
            // probe.
            Checkbox(discover, { discover = it })
            Text("Also probe the relays NIP-66 monitors report")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Builds the draft. An invalid one records the failure and drops any probe. A valid
            // one cancels the running probe before starting a new one, so at most one runs.
            Button(onClick = {
                when (val built = draft.build()) {
                    is FilterDraft.Result.Invalid -> {
                        invalid = built
                        probe?.cancel()
                        probe = null
                    }
                    is FilterDraft.Result.Ok -> {
                        invalid = null
                        probe?.cancel()
                        // Seeds come from defaultSeeds over the program's relays, and each client
                        // is made by the given factory.
                        probe = RelayProbeViewModel(built.filter, RelayProbeViewModel.defaultSeeds(relays), { NostrClient() }).also { it.start(discover) }
                    }
                }
            }) { Text("Probe") }
            // Stop cancels but keeps the probe, so its results stay on screen until the next
            // Probe.
            probe?.let { TextButton(onClick = { it.cancel() }) { Text("Stop") } }
        }
        // Names the rejected field and the token that failed.
        invalid?.let { Text("Not valid: ${it.field.name} \"${it.token}\"", color = MaterialTheme.colorScheme.error) }
        probe?.let { ProbeResults(it) }
    }
}

@Composable
private fun ProbeResults(probe: RelayProbeViewModel) {
    // Recomposes on every state the probe emits.
    val state by probe.state.collectAsState()
    Text("Probe: ${state.phase.name}", style = MaterialTheme.typography.titleMedium)
    // The newest matching event: its creation time as an ISO-8601 instant, and at most the first
    // 200 characters of its content.
    state.newest?.let { Line("Newest", "${Instant.ofEpochSecond(it.createdAt)} ${it.content.take(200)}") }
    // Sorted by relay URL, so rows keep a stable order as results arrive.
    state.results.values.sortedBy { it.relay.url }.forEach { result ->
        val color = if (result.status == RelayProbeStatus.FOUND) Color(0xFF2E7D32) else Color.Unspecified
        // Shows the status name, then the newest event's time when known, then the detail when
        // present.
        Line(
            result.relay.url,
            result.status.name + (result.newestCreatedAt?.let { " · newest ${Instant.ofEpochSecond(it)}" } ?: "") + (result.detail?.let { " ·$it" } ?: ""),
            color,
        )
    }
}
