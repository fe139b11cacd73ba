/*
 * Renders one row of a Concord community's channel list inside a lazy list, given the row's index.
 * It reads the channel entry's definition and derives a display name, an icon, and the authors
 * currently typing from shared typing state. It builds remembered action objects that write into
 * the editor, delete and conversion state holders the caller owns. It then draws the row followed
 * by a thin divider.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ConcordChannel
import com.bririria.quartz.concord.cord03Channels.ConcordChannelKeyring

class ConcordChannelItemContent(
    private val items: List<Map.Entry<String, ConcordChannel>>,
    private val session: ConcordCommunitySession?,
    private val communityId: String,
    private val canManageChannels: Boolean,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
    private val typingMapDelegate: State<Map<String, Map<String, Long>>>,
    private val typingNowDelegate: MutableLongState,
    private val channelEditorDelegate: MutableState<ConcordChannelEditor?>,
    private val channelToDeleteDelegate: MutableState<ConcordChannelEditor?>,
    private val channelToConvertDelegate: MutableState<ConcordChannelConversion?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if the index is outside the list, so the lazy list must only pass
        // indices below items.size.
        val entry = items[index]
        val definition = entry.value.definition

        // A blank definition name falls back to the map key: a channel with name "" and key "abc"
        // is shown as "abc".
        val name = definition.name.ifBlank { entry.key }
        val icon = if (definition.private) MaterialSymbols.lock else MaterialSymbols.tag

        // Reading both state values here subscribes this item to recomposition whenever either
        // changes, which in turn re-runs the remembered typing filter below.
        val typingMap = typingMapDelegate.value
        val typingNow = typingNowDelegate.longValue

        // Authors whose last typing signal in this channel is at most 8 time units old, sorted.
        val typingAuthors =
            remember(typingMap, typingNow, entry.key) {
                (typingMap[entry.key] ?: emptyMap())
                    .filterValues { typingNow - it <= 8L }
                    .keys
                    .sorted()
            }

        // True only for a private channel when a session exists and the keyring returns a key for
        // this channel's key. A public channel never counts as holding a key.
        val holdsKey =
            definition.private &&
                session?.entry?.let { ConcordChannelKeyring.heldKey(it, entry.key) } != null

        // Each action is remembered against the values it captures, so it is rebuilt only when the
        // channel entry, its shown name or its definition changes.
        val onClick = remember(nav, communityId, entry) { OpenConcordChannelAction(nav, communityId, entry) }
        val onEdit = remember(entry, name) { EditConcordChannelAction(entry, name, channelEditorDelegate) }
        val onDelete = remember(entry, name) { SelectConcordChannelToDelete(entry, name, channelToDeleteDelegate) }
        val onConvertToPublic =
            remember(entry, name, definition) {
                ConvertConcordChannelAction(entry, name, definition, channelToConvertDelegate)
            }

        val isPrivate = definition.private

        // Invite handling is offered only when the key is held; otherwise the row receives null.
        val onInviteUsers =
            if (holdsKey) {
                remember(accountViewModel, communityId, entry) {
                    RotateConcordChannelKeyAction(
                        accountViewModel = accountViewModel,
                        communityId = communityId,
                        entry = entry,
                    )
                }
            } else {
                null
            }

        // The arguments are positional, so their order must match the row's parameter order.
        ConcordChannelListRow(
            communityId,
            entry.key,
            name,
            icon,
            typingAuthors,
            canManageChannels,
            accountViewModel,
            onClick,
            onEdit,
            onDelete,
            onConvertToPublic,
            isPrivate,
            onInviteUsers,
        )

        HorizontalDivider(
            thickness = 0.25.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
