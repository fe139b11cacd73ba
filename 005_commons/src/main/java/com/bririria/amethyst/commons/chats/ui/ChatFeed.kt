/*
 * Building blocks of a chat screen: a scrolling list of message rows and an input field. Each row
 * is wrapped in a sideways-drag gesture that can choose it as the reply target. The list passes
 * each Note to ChatBubble, which looks up the answered message in the account's cache and quotes
 * it above the text. The chosen reply leaves through onReply. The caller keeps it and hands it
 * back to ChatInput as replyTo, and drops it again through onClearReply.
 */
package com.bririria.amethyst.commons.chats.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.ChatReactionChips
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/** How far a row is dragged sideways before letting go sets it as the reply target. */
val SWIPE_TO_REPLY_THRESHOLD = 64.dp

/** [content] that follows a sideways drag and springs back; a drag past [SWIPE_TO_REPLY_THRESHOLD] calls [onSwipeReply]. */
@Composable
fun SwipeToReply(
    onSwipeReply: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // This scope belongs to the composition rather than to one gesture, so the spring-back
    // animation it launches can keep running after the finger lifts.
    val scope = rememberCoroutineScope()
    // The horizontal offset in pixels. The gesture, the settle animation and the offset modifier
    // that draws the row all share it.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Holds the running settle animation, so every gesture is handed the same job holder.
    val settleJob = remember { mutableStateOf<Job?>(null) }
    // pointerInput is keyed on Unit and never restarts. The gesture reads the callback through
    // this holder so it sees the latest one rather than the first.
    val latestOnSwipeReply = rememberUpdatedState(onSwipeReply)
    // The threshold in pixels for this screen: at a density of 2.0, 64 dp is 128 px.
    val thresholdPx = with(LocalDensity.current) { SWIPE_TO_REPLY_THRESHOLD.toPx() }
    Box(
        modifier
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Each gesture gets a fresh crossedThreshold flag, so passing the threshold in
                    // one touch does not carry over to the next. applyDrag clamps the offset to
                    // twice the threshold either way, which is ±256 px at density 2.0.
                    awaitSwipeGesture(
                        crossedThreshold = Ref.BooleanRef(),
                        applyDrag = { dragOffset.floatValue = (dragOffset.floatValue + it).coerceIn(-2 * thresholdPx, 2 * thresholdPx) },
                        swipeThresholdPx = thresholdPx,
                        settleBack = { settleJob.value = scope.launch { animateSettleBack(dragOffset) } },
                        settleJob = settleJob,
                        dragOffset = dragOffset,
                        latestOnSwipeReply = latestOnSwipeReply,
                    )
                }
            }.offset { IntOffset(dragOffset.floatValue.roundToInt(), 0) },
    ) { content() }
}

/**
 * The messages of a chat, oldest first: each with its author, the message it answers, a like
 * button, the reaction chips, and swipe to reply ([onReply]).
 */
@Composable
fun ChatMessageList(
    messages: List<Note>,
    accountViewModel: AccountViewModel,
    nav: INav,
    onReply: (Note) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Keyed on the message count, so each new message moves the list to its last, newest row. An
    // empty list is skipped because lastIndex would be -1.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    LazyColumn(modifier, state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keying rows by event id keeps each row's drag state with its message when messages
        // arrive or shift.
        items(messages, key = { it.idHex }) { note ->
            SwipeToReply({ onReply(note) }, Modifier.testTag("chat_row_${note.idHex}")) {
                ChatBubble(note, accountViewModel, nav)
            }
        }
    }
}

/** One message: picture, name, the quoted message it replies to, its text, a like button and the chips. */
@Composable
fun ChatBubble(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // A note whose event or author has not been loaded draws nothing in its row.
    val event = note.event ?: return
    val author = note.author ?: return
    val name by observeUserName(author, accountViewModel)
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        UserPicture(author.pubkeyHex, 32.dp, accountViewModel = accountViewModel, nav = nav)
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.labelMedium)
            // The quote appears only when the answered message is already in the cache.
            replyTargetOf(note, accountViewModel)?.let { QuotedMessage(it) }
            Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
                Text(event.content, Modifier.padding(8.dp))
            }
            ChatReactionChips(note, accountViewModel, nav)
        }
        ChatLikeButton(note, accountViewModel)
    }
}

/** The like button (♥) of a message row: toggles the user's "+" reaction in the message's room. */
@Composable
fun ChatLikeButton(
    note: Note,
    accountViewModel: AccountViewModel,
) {
    TextButton(onClick = { accountViewModel.reactToOrDelete(note, "+") }, modifier = Modifier.testTag("chat_like_${note.idHex}")) { Text("♥") }
}

/** The message [note] answers (its `e` tag marked `reply`, else its first `e` tag), when the cache has it. */
fun replyTargetOf(
    note: Note,
    accountViewModel: AccountViewModel,
): Note? {
    // A note without a loaded event has no tags to read, so it answers nothing.
    val tags = note.event?.tags ?: return null
    // An e tag with "reply" in its fourth place wins; otherwise the first e tag that carries an id
    // is used. For tags [e, a] and [e, b, relay, reply] the id is b. For [e, a] alone it is a.
    val id = (tags.firstOrNull { it.size > 3 && it[0] == "e" && it[3] == "reply" } ?: tags.firstOrNull { it.size > 1 && it[0] == "e" })?.get(1) ?: return null
    // This only looks in the local cache and never fetches. A note that is known but whose event
    // has not arrived counts as missing.
    return accountViewModel.account.cache.getNoteIfExists(id)?.takeIf { it.event != null }
}

/**
 * A one-line preview of the answered message: the reply arrow and at most the first 80 characters,
 * or just the arrow when its event is missing.
 */
@Composable
private fun QuotedMessage(note: Note) {
    Text(
        "↪ " + (note.event?.content ?: "").take(80),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
    )
}

/** The message field: [replyTo] shown above it with a way to drop it; Send hands the text to [onSend] and clears it. */
@Composable
fun ChatInput(
    initial: String,
    replyTo: Note?,
    onClearReply: () -> Unit,
    placeholder: @Composable (() -> Unit)? = null,
    onSend: (String) -> Unit,
) {
    // Remembered without a key, so initial seeds the field on the first composition only. Later
    // values of initial are ignored while this stays composed.
    val text = remember { mutableStateOf(initial) }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        replyTo?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The target's text is cut to 60 characters, and the tag lets UI tests find this
                // row.
                Text("Replying to: " + (it.event?.content ?: "").take(60), Modifier.weight(1f).testTag("chat_reply_target"), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onClearReply) { Text("✕") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f).testTag("chat_input"), placeholder = placeholder)
            // Sends the trimmed text, then clears the field. The button is disabled while the text
            // is blank, so onSend never gets an empty string. replyTo is not touched here; only
            // onClearReply drops it.
            Button(
                onClick = {
                    onSend(text.value.trim())
                    text.value = ""
                },
                enabled = text.value.isNotBlank(),
                modifier = Modifier.testTag("chat_send"),
            ) { Text("Send") }
        }
    }
}
