/*
 * Renders one pinned-message row of a lazy list, picked by index from an untyped item list. A row
 * gets a jump action only when the session holds the pinned rumor, and an unpin action only when
 * canPin is set. A divider follows each row.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.actions.ConcordPinnedMessage
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

internal class PinnedItemContent(
    private val items: List<*>,
    private val session: ConcordCommunitySession?,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
    private val onJumpToMessage: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val canPin: Boolean,
    private val communityId: String,
    private val channelId: String,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, index: Int) {
        // The cast is unchecked, so the item at this index must be a ConcordPinnedMessage or a
        // ClassCastException is thrown.
        val pinned = items[index] as ConcordPinnedMessage
        // A null session counts as not jumpable, and the holdsRumor lookup runs again only when
        // the rumor id or the session changes.
        val jumpable =
            remember(pinned.rumorId, session) { session?.holdsRumor(pinned.rumorId) ?: false }
        PinnedRow(
            pinned = pinned,
            accountViewModel = accountViewModel,
            nav = nav,
            onJump = if (jumpable) {
                remember(onJumpToMessage, pinned, onDismiss) {
                    JumpToPinnedMessageAction(onJumpToMessage, pinned, onDismiss)
                }
            } else {
                null
            },
            onUnpin = if (canPin) {
                remember(accountViewModel, communityId, channelId, pinned) {
                    UnpinConcordRumorAction(accountViewModel, communityId, channelId, pinned)
                }
            } else {
                null
            },
        )
        HorizontalDivider()
    }
}
