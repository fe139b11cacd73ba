/*
 * Renders one entry of a lazy list of pinned messages: the author's avatar and name, an unpin
 * button, an optional "pinned by" line and a text preview, then a divider. The envelope supplies
 * the author key and the message id. The annotation index is looked up by that id for who pinned
 * it, whether it was deleted and its current content. Tapping the row passes the item to onJumpTo,
 * and the button passes the same item to onUnpin.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_message_deleted
import com.bririria.amethyst.commons.resources.cordn_pinned_by
import com.bririria.amethyst.commons.resources.relay_info
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types.observeUserNameByHex
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

import org.jetbrains.compose.resources.painterResource

@Composable
fun LazyItemScope.AllPinnedDialogItem(
    item: CordnDeliveredMessage,
    onJumpTo: (CordnDeliveredMessage) -> Unit,
    annotations: CordnAnnotationIndex,
    accountViewModel: AccountViewModel,
    nav: INav,
    onUnpin: (CordnDeliveredMessage) -> Unit,
) {
    // Keyed on both onJumpTo and item, so the lambda is rebuilt only when one of them changes;
    // without the item key, a reused slot could keep jumping to the message it showed before.
    val onNavigateCb = remember(onJumpTo, item) { { onJumpTo(item) } }
    // Padding comes after clickable in the chain, so the 8dp vertical padding is inside the
    // tappable area rather than a dead margin around it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onNavigateCb)
                .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            UserPicture(
                userHex = item.envelope.pubKey,
                size = 24.dp,
                accountViewModel = accountViewModel,
                nav = nav,
            )

            val name =
                observeUserNameByHex(
                    pubKeyHex = item.envelope.pubKey,
                    accountViewModel = accountViewModel,
                )
            // weight(1f) gives the name whatever width is left between the 24dp avatar and the
            // button, so a long name is cut to one ellipsized line instead of pushing the unpin
            // button out of the row.
            Text(
                text = name,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )

            // This button sits inside the clickable column but handles its own tap, so pressing it
            // unpins without also jumping to the message.
            TextButton(onClick = { onUnpin(item) }) {
                androidx.compose.material3.Icon(
                    painter = painterResource(Res.drawable.relay_info),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }
        }

        // "Pinned by <user>" line, shown whenever the merged annotation state
        // records who pinned the message.
        val pinnedBy = annotations.pins[item.envelope.id]?.pinnedBy
        if (pinnedBy != null) {
            // This is a second name lookup, for the pinner rather than the author, because the two
            // keys can differ; it runs only when the pin entry records a pinner.
            val byName =
                observeUserNameByHex(
                    pubKeyHex = pinnedBy,
                    accountViewModel = accountViewModel,
                )
            Text(
                text = stringRes(Res.string.cordn_pinned_by, byName),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Deleted messages show a placeholder; otherwise the latest content
        // from the annotation index, or empty when none is known.
        val text =
            when {
                // Deletion is checked first, so a message with id X that is marked deleted shows
                // the placeholder even if contentOf(X) would still return text.
                annotations.isDeleted(item.envelope.id) -> stringRes(Res.string.cordn_message_deleted)
                else -> annotations.contentOf(item.envelope.id) ?: ""
            }
        // The preview is limited to three lines with an ellipsis, so a long message cannot make
        // one item grow without bound.
        Text(
            text = text,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            maxLines = 3,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    // The divider is a sibling of the Column, not a child, so it skips the column's vertical
    // padding and is not part of the click target; it is drawn after every item, including the
    // last.
    HorizontalDivider()
}
