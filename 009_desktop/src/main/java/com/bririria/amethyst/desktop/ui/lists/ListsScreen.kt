/*
 * Shows the account's lists on one scrolling page and swaps in a detail screen when one is picked.
 * Two remembered values choose what is drawn: emojiPacks for the emoji packs screen, and open, an
 * address, for an interest set or people list screen. Each detail screen's back callback clears
 * its value. The lists are observed from the account cache as flows, while subscriptions keep the
 * cache supplied.
 */
package com.bririria.amethyst.desktop.ui.lists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.nip51Lists.ui.PeopleListAndUserItem
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks.list.ListOfEmojiPacksScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display.InterestSetScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.AccountListsSubscription
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.lists.PeopleListScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.lists.userKeyFromInput
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs.FollowPackViewModel
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs.reportAddUserSignerErrors
import com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs.reportRemoveUserSignerErrors
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.followpacks.ui.FollowPackItemContent
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip30CustomEmojis.EmojiPackEvent
import com.bririria.quartz.nip30CustomEmojis.EmojiPackSelectionEvent
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import com.bririria.quartz.nip51Lists.interestSet.InterestSetEvent
import com.bririria.quartz.nip51Lists.listTitleOrName
import com.bririria.quartz.nip51Lists.starterPack.StarterPackEvent
import kotlinx.coroutines.launch

/**
 * The account's lists: its follow sets (a typed user can be put in or taken out of each), the
 * follow packs on its relays, its emoji packs, its interest sets; each opens its own screen.
 */
@Composable
fun ListsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    // Requested for these kinds before any early return, so the request stays in place while a
    // detail screen is shown.
    AccountListsSubscription(account, listOf(FollowSetEvent.KIND, StarterPackEvent.KIND, InterestSetEvent.KIND, EmojiPackEvent.KIND, EmojiPackSelectionEvent.KIND))
    val relays by account.homeRelays.flow.collectAsState()
    // Keyed on the relay set, so a change closes the old subscription and opens one on the new
    // relays. The starter packs, at most 100 per relay, go to account.consumer rather than to a
    // local list.
    DisposableEffect(relays) {
        val subId = account.client.newSubId()
        account.client.openReqSubscription(subId, relays.associateWith { listOf(Filter(kinds = listOf(StarterPackEvent.KIND), limit = 100)) }, account.consumer)
        onDispose { account.client.close(subId) }
    }
    // Remembered above the early returns, so both values survive while a detail screen replaces
    // the page.
    var open by remember { mutableStateOf<Address?>(null) }
    var emojiPacks by remember { mutableStateOf(false) }
    if (emojiPacks) return ListOfEmojiPacksScreen(accountViewModel) { emojiPacks = false }
    // Matches only the account's own follow and interest sets. Starter packs below come from any
    // author.
    val mine = Filter(authors = listOf(account.pubKey), kinds = listOf(FollowSetEvent.KIND, InterestSetEvent.KIND))
    // Keyed on account, so the cache flow is not recreated on every recomposition. It reads as
    // empty until the cache emits.
    val own by remember(account) { account.cache.observeEvents<BaseAddressableEvent>(mine) }.collectAsState(emptyList())
    val packs by remember(account) { account.cache.observeEvents<StarterPackEvent>(Filter(kinds = listOf(StarterPackEvent.KIND))) }.collectAsState(emptyList())
    val followSets = own.filterIsInstance<FollowSetEvent>()
    val interestSets = own.filterIsInstance<InterestSetEvent>()
    val follows by account.kind3FollowList.flow.collectAsState()

    // A non-null address returns early with its detail screen. The interest-set kind opens
    // InterestSetScreen; every other kind opens a people list.
    when (val address = open) {
        null -> Unit
        else ->
            return if (address.kind == InterestSetEvent.KIND) {
                InterestSetScreen(address, interestSets.flatMap { it.publicHashtags() }, accountViewModel) { open = null }
            } else {
                // One view model per address, rebuilt only when a different list is opened.
                val viewModel = remember(address) { FollowPackViewModel(account, address) }
                val scope = rememberCoroutineScope()
                // For each member list, the members' users are requested once from the cache, so
                // rows can fill in as the data arrives.
                PeopleListScreen(viewModel, accountViewModel, nav, { open = null }) { members ->
                    LaunchedEffect(members) { members.forEach { account.loadIfMissing(account.cache.getOrCreateUser(it)) } }
                    // Each member row gets the account's follows, so it can tell whether the
                    // member is followed, and a profile click navigates to that user.
                    val itemContent = FollowPackItemContent(members, account.cache, follows.authors, { nav.nav(Route.Profile(it)) }, scope, account, account.client)
                    LazyColumn { items(members.size) { itemContent(this, it) } }
                }
            }
    }

    val scope = rememberCoroutineScope()
    // Remembered below the early returns, so the typed text starts empty again after a detail
    // screen or the emoji packs screen closes.
    var userInput by remember { mutableStateOf("") }
    // Null unless the input parses as a user key. In that case the follow set rows name no user
    // and offer no add or remove.
    val user = userKeyFromInput(userInput)?.let { account.cache.getOrCreateUser(it) }
    LazyColumn(Modifier.testTag("lists")) {
        header("Follow sets (${followSets.size})")
        item {
            OutlinedTextField(userInput, { userInput = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("list_user_field"), label = { Text("A user to put in your lists (npub)") }, singleLine = true)
        }
        items(followSets, key = { it.address().toValue() }) { set ->
            val members = set.publicMembers().map { it.pubKey }
            // Keyed on the set's address, so each row keeps its own view model across
            // recompositions.
            val viewModel = remember(set.address()) { FollowPackViewModel(account, set.address()) }
            // Passes the set's title, the typed user's name and whether that user is a member. It
            // also passes how many members the account follows out of the total. The toggle adds
            // the user when add is true and removes them otherwise, in a coroutine, with signer
            // errors reported. Editing needs both a parsed user and a writeable account.
            PeopleListAndUserItem(
                Modifier.fillMaxWidth(),
                set.titleOrName(),
                user?.toBestDisplayName(),
                user != null && user.pubkeyHex in members,
                user != null && account.isWriteable(),
                members.count { it in follows.authors },
                members.size,
                { open = set.address() },
                { add -> user?.let { scope.launch { if (add) accountViewModel.reportAddUserSignerErrors(viewModel, it) else accountViewModel.reportRemoveUserSignerErrors(viewModel, it) } } },
                { open = set.address() },
            )
        }
        header("Follow packs (${packs.size})")
        // Each pack's label shows the size of its followIdSet as the member count.
        items(packs, key = { it.address().toValue() }) { pack -> ListRow("${pack.titleOrName()} · ${pack.followIdSet().size} members") { open = pack.address() } }
        header("Emoji packs")
        item { ListRow("My emoji packs") { emojiPacks = true } }
        header("Interest sets (${interestSets.size})")
        // The set's hashtags are listed with a leading # and separated by spaces.
        items(interestSets, key = { it.address().toValue() }) { set -> ListRow("${set.listTitleOrName()} · ${set.publicHashtags().joinToString(" ") { "#$it" }}") { open = set.address() } }
    }
}

/**
 * Each section title is its own lazy item, so it scrolls with the rows.
 */
private fun LazyListScope.header(title: String) = item { Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(12.dp)) }

/**
 * clickable comes before padding, so the padding lies inside the click area.
 */
@Composable
private fun ListRow(
    text: String,
    onClick: () -> Unit,
) = Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp))
