package com.bririria.amethyst.commons.ui.screen.loggedIn.communities

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip72ModCommunities.definition.CommunityDefinitionEvent

/** NIP-22 comments, the kind NIP-72 posts are made with. */
private const val COMMENT_KIND = 1111

/**
 * A NIP-72 community (the screen of `Route.Community`): its name, its definition's card, then the
 * posts made in it (text notes and comments whose `a` tag addresses it), drawn by [column].
 */
@Composable
fun CommunityScreen(
    kind: Int,
    pubKeyHex: HexKey,
    dTag: String,
    accountViewModel: AccountViewModel,
    nav: INav,
    column: @Composable (Filter) -> Unit,
) {
    val address = remember(kind, pubKeyHex, dTag) { Address(kind, pubKeyHex, dTag) }
    val definitionNote = remember(address) { LocalCache.getOrCreateAddressableNote(address) }
    val definitionState by observeNote(definitionNote, accountViewModel)
    val name = (definitionState.note.event as? CommunityDefinitionEvent)?.name()?.takeIf { it.isNotBlank() } ?: dTag
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(name, nav)
        NoteCompose(definitionNote, accountViewModel, nav, onClick = {})
        HorizontalDivider()
        column(remember(address) { Filter(kinds = listOf(TextNoteEvent.KIND, COMMENT_KIND), tags = mapOf("a" to listOf(address.toValue())), limit = 200) })
    }
}
