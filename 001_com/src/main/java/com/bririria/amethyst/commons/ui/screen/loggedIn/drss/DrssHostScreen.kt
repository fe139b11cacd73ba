/*
 * Hosts the DRSS section: a playing bar, three tabs (Listen, History, Folders) and, in place of
 * all of these, any screen that a button opens. Opening a screen stores a composable in the host's
 * state. The host then draws only that composable, with a navigator whose Back clears the state
 * and returns to the tabs. The Folders page flattens the folder tree into indented rows, each
 * offering river, picture, home feed and delete actions. Picture entry and delete confirmation go
 * through one shared dialog state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.note.types.episodeAudio
import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer
import com.bririria.quartz.drss.show.DrssShowEvent
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import kotlin.reflect.KClass
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_history_title
import com.bririria.amethyst.commons.resources.drss_listen_title
import com.bririria.amethyst.commons.resources.drss_lists_empty_sets
import com.bririria.amethyst.commons.resources.drss_untitled
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * The DRSS host: Listen, History, and the user's folder tree, where a list becomes the river
 * (read and write list), gets a picture, is deleted, or becomes the home feed.
 */
@Composable
fun DrssHostScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Tab index: 0 is Listen, 1 is History, and any other value is Folders.
    var page by remember { mutableIntStateOf(0) }
    // A screen the host opens in its own place (save to, follow into, provenance, show edit); Back closes it.
    var opened by remember { mutableStateOf<(@Composable (INav) -> Unit)?>(null) }
    // Remembered per nav, so the wrapper's back lambda always clears this host's opened state; a
    // new nav gets a new wrapper.
    val inPlace = remember(nav) { DrssInPlaceNav(nav) { opened = null } }
    // Each tab's saveable state (Listen's now-playing episode) is kept while a screen opened in its place shows.
    val saveable = rememberSaveableStateHolder()
    // While a screen is opened it fills the whole host, and the early return drops the bar, tabs
    // and pages. The saveable holder is created above this return, so it stays in composition and
    // keeps the tabs' state.
    opened?.let {
        it(inPlace)
        return
    }
    Column(Modifier.fillMaxSize()) {
        // The bar's buttons open their screens in the host's place through the same opened state.
        DrssPlayingBar(accountViewModel) { opened = it }
        TabRow(selectedTabIndex = page) {
            listOf(stringRes(Res.string.drss_listen_title), stringRes(Res.string.drss_history_title), "Folders").forEachIndexed { i, label ->
                Tab(selected = page == i, onClick = { page = i }, text = { Text(label) })
            }
        }
        // Keyed by page, so each tab's saveable state is stored separately and restored when that
        // tab is chosen again.
        saveable.SaveableStateProvider(page) {
            when (page) {
                0 -> DrssListenScreen(accountViewModel, nav)
                1 -> DrssHistoryScreen(accountViewModel, nav)
                else -> DrssFoldersPage(accountViewModel, nav) { opened = it }
            }
        }
    }
}

/**
 * Shows the user's shows, each with an edit button, and then the folder tree as one flat list:
 * each root folder's walk, joined in root order.
 */
@Composable
private fun DrssFoldersPage(
    accountViewModel: AccountViewModel,
    nav: INav,
    open: ((@Composable (INav) -> Unit)) -> Unit,
) {
    val account = accountViewModel.account
    val drss = account.drss
    val version by drss.version.collectAsStateWithLifecycle()
    val folders by drss.folders.collectAsStateWithLifecycle()
    // The read list's address marks which row is labelled as the river.
    val read by drss.readList.collectAsStateWithLifecycle()
    // Recomputed only when version or folders emit; the root folders and their walks are read
    // inside, so any change that emits neither keeps the old entries.
    val entries = remember(version, folders) { drss.rootFolders().flatMap { DrssTree.walk(it.address()) } }
    // One dialog state is shared by every row and shown by DrssListsDialogHost at the end, so
    // opening a dialog replaces any that is already open.
    val dialog = remember { mutableStateOf<DrssListsDialog?>(null) }
    val noWrite = remember { mutableStateOf<Address?>(null) }
    // With no entries the hint is added, but the shows and the empty list still compose after it.
    if (entries.isEmpty()) DrssHint(stringRes(Res.string.drss_lists_empty_sets))
    // The user's shows (30105), each opening its editor; a show's edit shows as it reaches the cache.
    val shows by remember(account) { account.cache.observeEvents<DrssShowEvent>(Filter(kinds = listOf(DrssShowEvent.KIND), authors = listOf(account.pubKey))) }
        .collectAsStateWithLifecycle(emptyList())
    // These show rows sit above the lazy list and do not scroll with it.
    shows.forEach { show ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A show without a name is listed by its d tag.
            Text(show.showName() ?: show.dTag(), Modifier.weight(1f))
            // The editor receives the in-place nav, so its Back returns to the host rather than
            // leaving the section.
            TextButton(onClick = { open { DrssShowEditScreen(show.address().toValue(), accountViewModel, it) } }) { Text("Edit show") }
        }
    }
    LazyColumn(Modifier.fillMaxWidth()) {
        // The key joins parent and address because one list can sit under several folders. A root
        // entry's null parent prints as "null", giving "null>" followed by the address.
        items(entries, key = { it.parent?.toValue() + ">" + it.address.toValue() }) { entry ->
            DrssFolderRow(entry, entry.address == read, accountViewModel, nav, dialog, noWrite)
        }
    }
    DrssListsDialogHost(dialog)
}

@Composable
private fun DrssFolderRow(
    entry: DrssTreeEntry,
    isRiver: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
    dialog: MutableState<DrssListsDialog?>,
    noWrite: MutableState<Address?>,
) {
    val account = accountViewModel.account
    val drss = account.drss
    // Indent is 16 dp plus 16 dp for each level of depth, so an entry at depth 2 starts at 48 dp.
    Row(Modifier.fillMaxWidth().padding(start = (16 + 16 * entry.depth).dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The title comes from the entry's event, or the untitled text when there is none.
        val title = DrssTree.titleOf(DrssTree.eventOf(entry.address)) ?: stringRes(Res.string.drss_untitled)
        Text(if (isRiver) "$title (river)" else title, Modifier.weight(1f))
        // Makes this entry the river through launchSigner, with the page's noWrite state passed
        // along.
        TextButton(onClick = { accountViewModel.launchSigner { accountViewModel.launchSetReadWriteLists(drss, entry, account, noWrite) } }) { Text("Listen here") }
        // The Picture button appears only for kinds that drss says can carry a picture.
        if (drss.canHavePicture(entry.address.kind)) {
            TextButton(onClick = DrssPictureDialogAction(drss, entry, account, accountViewModel, dialog)) { Text("Picture") }
        }
        TextButton(onClick = DrssHomeFollowAction(account, entry, nav)) { Text("Home") }
        TextButton(onClick = DrssConfirmDeleteAction(accountViewModel, drss, entry, account, dialog)) { Text("Delete") }
    }
}

/** Shows the open [DrssListsDialog]: a picture address to type, or a delete to confirm. */
@Composable
private fun DrssListsDialogHost(dialog: MutableState<DrssListsDialog?>) {
    // Any other value, including null, shows nothing. Each button clears the state before calling
    // back, so a callback that opens a new dialog keeps it open.
    when (val open = dialog.value) {
        is DrssListsDialog.Picture -> {
            // Keyed on the open dialog, so a new picture dialog starts from its own initial
            // address and not the last typed text.
            var url by remember(open) { mutableStateOf(open.initial) }
            // Save is disabled while the text is blank, and it passes the trimmed text, so onDone
            // never gets a blank address.
            AlertDialog(
                onDismissRequest = { dialog.value = null },
                title = { Text("Picture") },
                text = { OutlinedTextField(url, { url = it }, singleLine = true, label = { Text("Picture address") }) },
                confirmButton = { TextButton(enabled = url.isNotBlank(), onClick = { dialog.value = null; open.onDone(url.trim()) }) { Text("Save") } },
                dismissButton = { TextButton(onClick = { dialog.value = null }) { Text("Cancel") } },
            )
        }
        is DrssListsDialog.ConfirmDelete ->
            AlertDialog(
                onDismissRequest = { dialog.value = null },
                title = { Text("Delete this list?") },
                confirmButton = { TextButton(onClick = { dialog.value = null; open.onConfirm() }) { Text("Delete") } },
                dismissButton = { TextButton(onClick = { dialog.value = null }) { Text("Cancel") } },
            )
        else -> Unit
    }
}

/** The app's navigator, but Back (and a screen closing itself) comes back to the DRSS host through [back]. */
private class DrssInPlaceNav(
    private val nav: INav,
    private val back: () -> Unit,
) : INav by nav {
    /**
     * Back, and a screen closing itself, call back, which clears the host's opened state instead
     * of popping the app's stack.
     */
    override fun popBack() = back()

    override fun popUpTo(
        route: Route,
        upTo: KClass<out Route>,
    ) = nav.popUpTo(route, upTo)
}

/**
 * What plays, when it is a DRSS episode in the cache: a clip of its last 30 s, saving it to a
 * list, following its feed into a follow set, and recording where the feed was found.
 */
@Composable
private fun DrssPlayingBar(
    accountViewModel: AccountViewModel,
    open: ((@Composable (INav) -> Unit)) -> Unit,
) {
    // Draws nothing when no URL is playing, or when no cached long-form event's episode audio
    // matches the URL.
    val audio by GlobalMediaPlayer.audioState.collectAsStateWithLifecycle()
    val url = audio.url ?: return
    val episode =
        remember(url) {
            // Scans every cached addressable for a long-form note whose episode audio URL equals
            // the playing one, and the first match wins. The result is remembered per URL, so an
            // episode that reaches the cache later is found only after the URL changes.
            LocalCache.addressables.filter { _, note -> note.address.kind == LongFormContentEvent.KIND && (note.event as? LongFormContentEvent)?.episodeAudio()?.url == url }.firstOrNull()
        } ?: return
    val account = accountViewModel.account
    // The episode's author pubkey is the feed that Follow into and Provenance act on.
    val author = episode.address.pubKeyHex
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text((episode.event as? LongFormContentEvent)?.title() ?: stringRes(Res.string.drss_untitled), Modifier.weight(1f).padding(start = 8.dp))
        // The end time is read at the tap, not at composition, and the clip covers the CLIP_MILLIS
        // before it, clamped at 0. At 12 000 the clip is 0 to 12 000; at 95 000 it is 65 000 to 95
        // 000.
        TextButton(onClick = {
            val end = GlobalMediaPlayer.audioState.value.currentTime
            accountViewModel.launchSigner { account.drss.saveClip(episode, (end - CLIP_MILLIS).coerceAtLeast(0), end, null, account) }
        }) { Text("Save clip") }
        // Each of these buttons opens its screen in the host's place, with the in-place nav.
        TextButton(onClick = { open { DrssSaveToScreen(episode.address.toValue(), accountViewModel, it) } }) { Text("Save to") }
        TextButton(onClick = { open { DrssFollowIntoScreen(author, accountViewModel, it) } }) { Text("Follow into") }
        TextButton(onClick = { open { DrssRecordProvenanceForm(author, episode.address, accountViewModel, it) } }) { Text("Provenance") }
    }
}

/**
 * Clip length in milliseconds (30 s).
 */
private const val CLIP_MILLIS = 30_000L

/** Where the feed of [author] was found: a source and a note, recorded through [RecordProvenanceSigner]. */
@Composable
private fun DrssRecordProvenanceForm(
    author: String,
    article: Address,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Both fields start empty and live in plain remembered state, so they reset whenever the form
    // leaves composition.
    val source = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    DrssScreenFrame("Record provenance", nav) {
        OutlinedTextField(source.value, { source.value = it }, Modifier.fillMaxWidth().padding(16.dp), label = { Text("Found at (web address)") }, singleLine = true)
        OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), label = { Text("Note") })
        // Enabled only when the source is not blank. nav.popBack is called right after
        // launchSigner is asked to run, so the form closes without waiting for the result.
        TextButton(enabled = source.value.isNotBlank(), onClick = {
            val account = accountViewModel.account
            accountViewModel.launchSigner { RecordProvenanceSigner(accountViewModel, author, account.drss, article, account, null, source, note).run() }
            nav.popBack()
        }) { Text("Record") }
    }
}
