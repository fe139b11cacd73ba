/*
 * Shows the account's kind-10003 bookmark list, split into private and public notes, followed by
 * the account's bookmark sets. One effect follows the list note and reads its public and private
 * items with the account's signer into two id sets. A second effect, keyed by those sets, fetches
 * missing notes and fills two event collections. The rows are handed all these states so bookmark
 * changes can update them. While a set is open, its group screen replaces everything else.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.state.EventCollectionState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.display.BookmarkGroupScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.membershipManagement.reportListManagementSignerErrors
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.AccountListsSubscription
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkItems
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.quartz.nip51Lists.bookmarkSet.BookmarkSetEvent
import kotlinx.coroutines.launch

/**
 * The account's bookmarks (kind 10003), private ones first, each note with its bookmark button;
 * then its bookmark sets (kind 30003), each opening its group, or deleted.
 */
@Composable
fun BookmarksScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val loggedIn = remember(account) { AccountState.LoggedIn(account) }
    val scope = rememberCoroutineScope()
    AccountListsSubscription(account, listOf(BookmarkListEvent.KIND, BookmarkSetEvent.KIND))
    var openGroup by remember { mutableStateOf<String?>(null) }
    // The early return leaves the states below out of composition, so they are rebuilt and
    // reloaded when the group screen's close callback clears openGroup.
    openGroup?.let { group -> return BookmarkGroupScreen(group, accountViewModel, nav) { openGroup = null } }

    val bookmarkList = remember { mutableStateOf<BookmarkListEvent?>(null) }
    val publicIds = remember { mutableStateOf(emptySet<String>()) }
    val privateIds = remember { mutableStateOf(emptySet<String>()) }
    val publicEvents = remember { EventCollectionState<Event>() }
    val privateEvents = remember { EventCollectionState<Event>() }
    LaunchedEffect(account) {
        // Collects the metadata of the account's kind-10003 list note; each new version replaces
        // the stored list and both id sets, and an event of another type leaves list null.
        account.cache.getOrCreateAddressableNote(Address(BookmarkListEvent.KIND, account.pubKey, "")).flow().metadata.stateFlow.collect { state ->
            val list = state.note.event as? BookmarkListEvent
            val items = BookmarkItems.of(list, account.signer)
            bookmarkList.value = list
            publicIds.value = items.publicPosts.toSet()
            privateIds.value = items.privatePosts.toSet()
        }
    }
    // Keyed on both sets, so any change cancels the old collection and starts a new one with the
    // current ids.
    LaunchedEffect(publicIds.value, privateIds.value) {
        val public = publicIds.value
        val private = privateIds.value
        (public + private).forEach { account.loadIfMissing(account.cache.getOrCreateNote(it)) }
        account.cache.observeNotes(Filter(ids = (public + private).toList())).collect { notes ->
            val events = notes.mapNotNull { it.event }
            // Splits each emission by membership: with public {a, b}, private {c} and only a and c
            // cached, the public section shows a and the private section shows c.
            publicEvents.set(events.filter { it.id in public })
            privateEvents.set(events.filter { it.id in private })
        }
    }
    // Remembered per account, so recomposition keeps a single observer of the account's own
    // bookmark-set events.
    val sets by remember(account) {
        account.cache.observeEvents<BookmarkSetEvent>(Filter(authors = listOf(account.pubKey), kinds = listOf(BookmarkSetEvent.KIND)))
    }.collectAsState(emptyList())
    val private by privateEvents.flow.collectAsState()
    val public by publicEvents.flow.collectAsState()

    LazyColumn(Modifier.testTag("bookmarks")) {
        // The private section comes first, and each header shows its count, for example "Private
        // bookmarks (2)".
        listOf("Private bookmarks" to private, "Public bookmarks" to public).forEach { (title, events) ->
            item { Text("$title (${events.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(12.dp)) }
            val itemContent =
                BookmarksScreenLazyItem(
                    events, { nav.nav(Route.Note(it)) }, account.cache, account.client, loggedIn, {}, account.nwcConnection.value, scope,
                    publicEvents, privateEvents, { nav.nav(Route.Profile(it)) }, bookmarkList, publicIds, privateIds,
                )
            // Rows are addressed by position, with no keys.
            items(events.size) { itemContent(this, it) }
        }
        item { Text("Bookmark sets (${sets.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(12.dp)) }
        items(sets, key = { it.dTag() }) { set ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clicking the title sets openGroup to the set's dTag, which switches to its group
                // screen on the next composition.
                Text(set.titleOrName(), Modifier.weight(1f).clickable { openGroup = set.dTag() }.padding(horizontal = 16.dp, vertical = 10.dp))
                IconButton(onClick = { scope.launch { accountViewModel.reportListManagementSignerErrors(accountViewModel, account.cache.getOrCreateAddressableNote(set.address())) } }) {
                    Icon(MaterialSymbols.Delete, contentDescription = "Delete ${set.titleOrName()}")
                }
            }
        }
    }
}
