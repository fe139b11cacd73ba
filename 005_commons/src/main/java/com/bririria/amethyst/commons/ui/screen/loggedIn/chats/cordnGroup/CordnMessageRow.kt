/*
 * Draws single messages of a Cordn group chat and the helpers around them. cordnGroupPositionFor
 * and sameDayAs compare a message with its neighbours, so a caller can decide whether to show the
 * author header, a day separator or the unread divider. CordnMessageRow renders the message from
 * the annotation index, which supplies deletion, pin, reaction and quoted-content data. It leaves
 * every action to the callbacks it is given, except saving an attachment.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.ui.components.rememberFileBytesAccess
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types.observeUserNameByHex
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Where a message stands among its neighbours: the first of a run by one author, or a continuation of it. */
enum class CordnGroupPosition { First, Continued }

/** A message continues its [older] neighbour's run when the same author wrote both within five minutes. */
fun cordnGroupPositionFor(
    newer: CordnDeliveredMessage?,
    message: CordnDeliveredMessage,
    older: CordnDeliveredMessage?,
): CordnGroupPosition =
    if (older != null && older.envelope.pubKey == message.envelope.pubKey && message.envelope.createdAt - older.envelope.createdAt < 300) {
        // Take a message created at 1000 s and an older one by the same author at 800 s: the gap
        // of 200 s is under 300, so the message is Continued. At exactly 300 s, or with a
        // different author or no older message, it is First.
        CordnGroupPosition.Continued
    } else {
        CordnGroupPosition.First
    }

/**
 * Days are taken in the system time zone, so separators fall on the viewer's local midnight.
 */
private fun dayOf(seconds: Long): LocalDate = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate()

/** Whether [message] and [other] were sent on the same day; false when there is no [other]. */
fun sameDayAs(
    message: CordnDeliveredMessage,
    other: CordnDeliveredMessage?,
): Boolean = other != null && dayOf(message.envelope.createdAt) == dayOf(other.envelope.createdAt)

@Composable
fun DaySeparator(
    createdAt: Long,
    today: LocalDate,
) {
    val day = dayOf(createdAt)
    // Only today and the day before get words. Every other day, future ones included, shows as an
    // ISO year-month-day date.
    val label = if (day == today) "Today" else if (day == today.minusDays(1)) "Yesterday" else day.format(DateTimeFormatter.ISO_LOCAL_DATE)
    Text(label, Modifier.fillMaxWidth().padding(vertical = 8.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun UnreadDivider() {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
        Text("New", Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        HorizontalDivider(Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * These three appear in the message menu. The reactions row under a message shows whatever emoji
 * the index holds for it.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂")

/**
 * One message of a group chat: author and time at the start of a run, the quoted message it
 * replies to, its text (the latest edit, or a note when deleted), its attachment, its reactions,
 * and a menu to reply, react, pin or unpin, and, on one's own messages, edit and delete.
 */
@Composable
fun CordnMessageRow(
    message: CordnDeliveredMessage,
    room: CordnGroupChatroom,
    annotations: CordnAnnotationIndex,
    me: String?,
    position: CordnGroupPosition,
    displayContent: String?,
    edited: Boolean,
    highlighted: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
    onTapReply: () -> Unit,
    onQuoteClick: (String) -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onReact: (String) -> Unit,
    onPin: () -> Unit = {},
) {
    val env = message.envelope
    // With no signed-in key, me is null and no message counts as one's own.
    val mine = env.pubKey == me
    val deleted = annotations.isDeleted(env.id)
    var menu by remember { mutableStateOf(false) }
    val files = rememberFileBytesAccess()
    val scope = rememberCoroutineScope()
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (highlighted) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.padding(top = 2.dp)) {
            // The avatar is drawn only at the start of a run, so continued messages stack under
            // the first one's header.
            if (position == CordnGroupPosition.First) UserPicture(env.pubKey, 32.dp, accountViewModel = accountViewModel, nav = nav)
        }
        Column(Modifier.weight(1f)) {
            if (position == CordnGroupPosition.First) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(observeUserNameByHex(env.pubKey, accountViewModel), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                    // LocalTime.toString drops zero seconds, so 14:05:00 shows as "14:05" while
                    // 14:05:07 shows as "14:05:07".
                    Text(Instant.ofEpochSecond(env.createdAt).atZone(ZoneId.systemDefault()).toLocalTime().withNano(0).toString(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (annotations.isPinned(env.id)) Text("pinned", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            // A quoted message that was deleted shows as "deleted message". One whose content is
            // not in the annotation index shows as "earlier message".
            env.refs.reply?.let { quoted ->
                Text(
                    "↪ " + (if (annotations.isDeleted(quoted.id)) "deleted message" else annotations.contentOf(quoted.id) ?: "earlier message"),
                    Modifier
                        .clickable {
                            // onTapReply runs before onQuoteClick gets the quoted id, so the
                            // caller can act on the tap before it jumps.
                            onTapReply()
                            onQuoteClick(quoted.id)
                        }.padding(4.dp),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Deletion overrides the text; a null displayContent shows as an empty line.
            Text(
                if (deleted) "This message was deleted" else displayContent.orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                color = if (deleted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            )
            if (edited && !deleted) Text("(edited)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            val attachment = env.attachment
            if (attachment != null && !deleted) {
                // A missing MIME type falls back to application/octet-stream. Any failure while
                // saving is caught by runCatching and not shown.
                TextButton(onClick = { scope.launch { runCatching { files.save(attachment.name, attachment.mimeType ?: "application/octet-stream") { openAttachment(attachment) } } } }) {
                    Text("📎 ${attachment.name} (${attachment.size} bytes) · Save")
                }
            }
            // Each reaction shows its count and a dot when the current user is among those who
            // reacted. Tapping it calls onReact with that emoji.
            val reactions = annotations.reactionsOf(env.id)
            if (reactions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    reactions.forEach { (emoji, who) ->
                        TextButton(onClick = { onReact(emoji) }) { Text("$emoji ${who.size}" + if (me in who) " •" else "") }
                    }
                }
            }
        }
        // Deleted messages get no action menu at all.
        if (!deleted) {
            Box {
                IconButton(onClick = { menu = true }) { Icon(MaterialSymbols.MoreVert, "Message actions") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("Reply") }, onClick = { menu = false; onReply() })
                    QUICK_REACTIONS.forEach { emoji -> DropdownMenuItem(text = { Text("React $emoji") }, onClick = { menu = false; onReact(emoji) }) }
                    // The same callback serves Pin and Unpin; only the label follows the current
                    // pin state.
                    DropdownMenuItem(text = { Text(if (annotations.isPinned(env.id)) "Unpin" else "Pin") }, onClick = { menu = false; onPin() })
                    // Edit, Delete and Send again are offered only on the user's own messages.
                    if (mine) {
                        DropdownMenuItem(text = { Text("Edit") }, onClick = { menu = false; onEdit() })
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; onDelete() })
                        DropdownMenuItem(text = { Text("Send again") }, onClick = { menu = false; onRetry() })
                    }
                }
            }
        }
    }
}
