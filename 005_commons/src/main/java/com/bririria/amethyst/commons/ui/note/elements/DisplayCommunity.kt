/*
 * Shows a one-line, clickable label naming the community a post belongs to, and opens that
 * community when tapped. The public composable only places the private one inside a column and a
 * vertically centered row. The private one reads the community address from the note's event and
 * looks up, or creates, the matching addressable note in the local cache. It observes that note so
 * the label can move from the d-tag fallback to the real name once a definition event is loaded.
 */
package com.bririria.amethyst.commons.ui.note.elements

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.ui.components.ClickableTextColor
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.theme.lessImportantLink
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip72ModCommunities.communityAddress
import com.bririria.quartz.nip72ModCommunities.definition.CommunityDefinitionEvent

@Composable
fun DisplayFollowingCommunityInPost(
    baseNote: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DisplayCommunity(baseNote, accountViewModel, nav)
        }
    }
}

@Composable
private fun DisplayCommunity(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // A note with no event or no community address renders nothing.
    val communityAddress = note.event?.communityAddress() ?: return

    val communityNote = LocalCache.getOrCreateAddressableNote(communityAddress)
    val communityState by observeNote(communityNote, accountViewModel)
    // This is null until a definition event of this type is cached, so the label falls back to the
    // d-tag.
    val communityEvent = communityState.note.event as? CommunityDefinitionEvent

    val label = communityShortLabel(communityAddress, communityEvent)

    ClickableTextColor(
        displayText = label,
        onClick = remember(note, nav) {
            {
                nav.nav {
                    // The address is read again at click time; if it is missing, the navigation
                    // lambda yields null.
                    note.event?.communityAddress()?.let {
                        Route.Community(
                            kind = it.kind,
                            pubKeyHex = it.pubKeyHex,
                            dTag = it.dTag,
                        )
                    }
                }
            }
        },
        color = MaterialTheme.colorScheme.lessImportantLink,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Uses the community name (or the d-tag when the name is missing or blank),
// capped at 12 chars with a "..." suffix, prefixed with "/n/".
private fun communityShortLabel(
    address: Address,
    definition: CommunityDefinitionEvent?,
): String {
    val raw = definition?.name()?.takeIf { it.isNotBlank() } ?: address.dTag
    // A 15-char name "abcdefghijklmno" becomes "abcdefghijkl...", while a name of exactly 12 chars
    // stays whole.
    val truncated = if (raw.length > 12) raw.take(12) + "..." else raw
    return "/n/$truncated"
}
