/*
 * Builds the drafts screen by merging two sources into one map keyed by d tag: drafts kept in a
 * local JSON file through DesktopNoteDraftStore, and draft wraps from the account's cache,
 * decrypted through DraftEventCache. Each source feeds the map from its own LaunchedEffect
 * whenever its flow emits, and the list is read back from that map sorted newest first. Opening a
 * draft swaps the whole screen for the reply thread. Scheduled posts from ScheduledPostsViewModel
 * are listed below the drafts, grouped by day.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.scheduledposts.ScheduledPostsViewModel
import com.bririria.amethyst.commons.ui.components.LocalNoticeHost
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.AccountListsSubscription
import com.bririria.amethyst.commons.ui.screen.loggedIn.scheduledposts.ScheduledPostsItemContent
import com.bririria.amethyst.commons.ui.screen.loggedIn.threadview.ThreadFeedView
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.service.drafts.DesktopNoteDraftStore
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip37Drafts.DraftEventCache
import com.bririria.quartz.nip37Drafts.DraftWrapEvent
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * The account's drafts: its NIP-37 drafts from its relays (kind 31234, decrypted; wraps it can't
 * read are skipped) merged by `d` tag with the ones kept on this computer, newest first, each to
 * open in its thread's reply field, publish now or delete; then its scheduled posts by day.
 */
@Composable
fun DraftsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
    filesDir: File,
) {
    val account = accountViewModel.account
    val loggedIn = remember(account) { AccountState.LoggedIn(account) }
    // The local draft file is per account, named by its npub; everything remembered under account
    // is rebuilt when the account changes.
    val store = remember(account) { DesktopNoteDraftStore(File(filesDir, "note_drafts_${loggedIn.npub}.json"), account) }
    val draftCache = remember(account) { DraftEventCache(account.signer) }
    // Scheduled posts use one file in filesDir, with the account's pubkey handed to the view
    // model.
    val scheduled = remember(account) { ScheduledPostsViewModel(account.pubKey, File(filesDir, "scheduled_posts.json")) }
    val scope = rememberCoroutineScope()
    val notices = LocalNoticeHost.current
    AccountListsSubscription(account, listOf(DraftWrapEvent.KIND))

    // The map survives recomposition and is the list's only source, so both effects and the draft
    // items write into it.
    val syncedByDTag = remember(account) { mutableStateMapOf<String, MergedDraft>() }
    val local by store.drafts.collectAsState()
    val wraps by remember(account) {
        account.cache.observeEvents<DraftWrapEvent>(Filter(authors = listOf(account.pubKey), kinds = listOf(DraftWrapEvent.KIND)))
    }.collectAsState(emptyList())
    // A local draft only replaces an entry whose updatedAt is older: against an entry at 90, a
    // local draft at 100 replaces it and is marked not published, while one at 80 is ignored. This
    // effect only adds or replaces entries.
    LaunchedEffect(local) {
        local.forEach { draft ->
            val existing = syncedByDTag[draft.dTag]
            if (existing == null || draft.updatedAt > existing.updatedAt) syncedByDTag[draft.dTag] = MergedDraft(draft.dTag, draft.content, draft.updatedAt, false)
        }
    }
    // Reruns for each new list of wraps, passing every wrap with its d tag to SyncDraftFromCache
    // to merge into the same map.
    LaunchedEffect(wraps) { wraps.forEach { SyncDraftFromCache(draftCache, it, syncedByDTag, it.dTag()).invoke(this) } }

    var opened by remember { mutableStateOf<Pair<ReplyTarget, String>?>(null) }
    // While a draft is open, the screen returns early with only a back button and the thread,
    // whose reply field holds the draft text.
    opened?.let { (target, content) ->
        return Column {
            TextButton(onClick = { opened = null }) { Text("‹ Drafts") }
            ThreadFeedView(target.noteId, accountViewModel, nav, replyDraft = content)
        }
    }
    val onOpen: (String, String) -> Unit = { dTag, content ->
        scope.launch {
            // Tags come from the local store first, else from the decrypted wrap with that d tag;
            // a wrap that fails to decrypt gives null rather than throwing.
            val tags = store.get(dTag)?.tags ?: wraps.firstOrNull { it.dTag() == dTag }?.let { runCatching { draftCache.cachedDraft(it) }.getOrNull()?.tags }
            val target = tags?.let(ReplyTarget::of)
            // Without a note to reply to there is nothing to open, so the user is told to publish
            // instead.
            if (target != null) opened = target to content else notices.showSnackbar("This draft replies to no note: publish it instead")
        }
    }

    val drafts = syncedByDTag.values.sortedByDescending { it.updatedAt }
    val groups by scheduled.dayGroups.collectAsState(emptyList())
    val count by scheduled.count.collectAsState(0)
    // Ticks every 30 seconds so scheduled posts' times relative to now are refreshed; the loop is
    // cancelled when the screen leaves composition.
    val nowSec =
        produceState(TimeUtils.now()) {
            while (true) {
                delay(30_000)
                value = TimeUtils.now()
            }
        }
    val expandedId = remember { mutableStateOf<String?>(null) }
    LazyColumn {
        header("Drafts (${drafts.size})")
        val draftItem = NoteDraftItemContent(drafts, onOpen, scope, loggedIn, account.client, store, syncedByDTag)
        // Items are keyed by d tag, which is unique because it is the map's key.
        items(drafts.size, ItemKeyAdapter({ it.dTag }, drafts), ItemContentTypeAdapter(DefaultItemKey, drafts)) { draftItem(this, it) }
        header("Scheduled posts ($count)")
        groups.forEach { group ->
            item(key = "day-${group.date.ymd()}") { Text(group.date.ymd(), style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) }
            val postItem = ScheduledPostsItemContent(group.posts, expandedId, scheduled, accountViewModel, nowSec)
            items(group.posts.size, { group.posts[it].id }) { with(postItem) { invoke(it) } }
        }
    }
}

private fun LazyListScope.header(title: String) = item { Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(12.dp)) }
