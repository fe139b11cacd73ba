/*
 * Builds a profile page from the cached user for the pubkey. Name and info are observed, so the
 * header redraws as metadata arrives. For other users it also fetches their nutzap info event and
 * combines it with their metadata to decide whether a Pay button and sheet appear, and it opens
 * the profile menu from an overflow button. Below a divider, the caller's feed composable draws a
 * filter feed of the user's notes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.routes.routeToMessage
import com.bririria.amethyst.commons.relayClient.user.observeUserInfo
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.more_options
import com.bririria.amethyst.commons.search.SearchQuery
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment.ProfilePaymentMethod
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment.ProfilePaymentSheet
import androidx.compose.runtime.produceState
import com.bririria.quartz.nip01Core.metadata.UserMetadata
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.BaseUserPicture
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header.ComposableSingletonsDrawAdditionalInfo
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header.ComposableSingletonsMessageButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header.UserProfileDropDownMenu
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.HexKey
import kotlinx.coroutines.launch

/**
 * A user's profile (the screen of `Route.Profile`): their picture, name, address and about, the
 * button to copy their npub and, on another user's profile, to message them and the profile menu
 * (follow, mute, report), then their notes drawn by [feed].
 */
@Composable
fun ProfileScreen(
    pubkeyHex: HexKey,
    accountViewModel: AccountViewModel,
    nav: INav,
    feed: @Composable (FeedDefinition) -> Unit,
) {
    // Keyed on the pubkey, so moving to another profile swaps the user, while the same profile
    // keeps one instance.
    val user = remember(pubkeyHex) { LocalCache.getOrCreateUser(pubkeyHex) }
    val name by observeUserName(user, accountViewModel)
    val info by observeUserInfo(user, accountViewModel)
    // Writing to the clipboard suspends, hence the coroutine scope the copy button uses.
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Set by the overflow button and cleared by the menu's dismiss callback.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(name, nav)
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BaseUserPicture(user, 64.dp, accountViewModel, Modifier.size(64.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(name, style = MaterialTheme.typography.titleLarge)
                // Shows the NIP-05 address when the metadata has one, otherwise the user's pubkey
                // in display form.
                Text(
                    info?.info?.nip05 ?: user.pubkeyDisplayHex(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // An about that is null or only whitespace draws nothing, so no empty line is
                // left.
                info?.info?.about?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
            // Copies the npub, not the hex key.
            IconButton(onClick = { scope.launch { clipboard.setText(user.pubkeyNpub()) } }) {
                ComposableSingletonsDrawAdditionalInfo.copyNpubIcon()
            }
            // Messaging, following, muting and reporting are for other users' profiles.
            if (!accountViewModel.isLoggedUser(user)) {
                OutlinedButton(
                    onClick = { nav.nav(routeToMessage(user, accountViewModel = accountViewModel)) },
                    content = ComposableSingletonsMessageButton.directMessageIcon,
                )
                // Keyed on the pubkey, so a new profile starts again from null. It waits for the
                // one-time relay fetch, then follows the cache, keeping the first matching event
                // each time the list changes, or null when there is none.
                val nutzapInfo by produceState<NutzapInfoEvent?>(null, pubkeyHex) {
                    accountViewModel.account.fetchOnce(Filter(authors = listOf(pubkeyHex), kinds = listOf(NutzapInfoEvent.KIND)))
                    LocalCache.observeEvents<NutzapInfoEvent>(Filter(authors = listOf(pubkeyHex), kinds = listOf(NutzapInfoEvent.KIND))).collect { value = it.firstOrNull() }
                }
                // For example, metadata with only a lud16 and no nutzap info gives just LIGHTNING;
                // no metadata and no nutzap event gives an empty list, and no Pay button appears.
                val methods = ProfilePaymentMethod.offeredBy(info?.info, nutzapInfo)
                if (methods.isNotEmpty()) {
                    // Remembered inside the branch, so the flag is forgotten whenever the branch
                    // leaves the composition.
                    var payOpen by remember { mutableStateOf(false) }
                    OutlinedButton(onClick = { payOpen = true }) { Text("Pay") }
                    // Without loaded metadata the sheet gets an empty UserMetadata; closing the
                    // sheet clears the flag.
                    if (payOpen) ProfilePaymentSheet(user, name, info?.info ?: UserMetadata(), methods, accountViewModel, nav) { payOpen = false }
                }
                // The Box anchors the dropdown to the overflow button.
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(MaterialSymbols.MoreVert, contentDescription = stringRes(Res.string.more_options))
                    }
                    UserProfileDropDownMenu(user, menuOpen, { menuOpen = false }, accountViewModel)
                }
            }
        }
        HorizontalDivider()
        // Remembered per pubkey with the id "profile-<hex>", so the feed gets the same definition
        // until the profile changes.
        feed(remember(pubkeyHex) { FeedDefinition("profile-$pubkeyHex", "Notes", FeedSource.Filter(SearchQuery(authors = listOf(pubkeyHex)))) })
    }
}
