package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

internal class CordnGroupChatItem(
    private val items: List<CordnDeliveredMessage>,
    private val rows: List<CordnDeliveredMessage>,
    private val accountViewModel: AccountViewModel,
    private val today: LocalDate,
    private val firstUnreadId: String?,
    private val room: CordnGroupChatroom,
    private val me: String?,
    private val nav: INav,
    private val highlighted: MutableState<String?>,
    private val jumpTo: (String) -> Unit,
    private val annotations: State<CordnAnnotationIndex>,
    private val scope: CoroutineScope,
    private val noSession: String,
    private val sendFailed: String,
    private val replyingTo: MutableState<CordnDeliveredMessage?>,
    private val editing: MutableState<CordnDeliveredMessage?>,
    private val sendError: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // newer/older relative to the chat flow (list is reversed: newest at index 0)
        val older = items.getOrNull(index + 1)
        val newer = items.getOrNull(index - 1)

        val itemModifier = if (accountViewModel.settings.isPerformanceMode) Modifier else scope.run { Modifier.animateItem() }
        Column(
            modifier = itemModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (!sameDayAs(message, older)) {
                DaySeparator(message.envelope.createdAt, today)
            }
            if (message.envelope.id == firstUnreadId) UnreadDivider()

            // Title-row grouping against the neighbours, then annotations for this id:
            // edited content replaces the original and deleted messages are hidden.
            val ann = annotations.value
            val position =
                remember(newer?.envelope?.id, message.envelope.id, older?.envelope?.id) {
                    cordnGroupPositionFor(newer, message, older)
                }
            val hidden = annotations.value.isDeleted(message.envelope.id)
            val shown = if (hidden) null else annotations.value.contentOf(message.envelope.id)
            val edited = annotations.value.isEdited(message.envelope.id)
            val isHighlighted = highlighted.value == message.envelope.id
            val coroutineScope = this@CordnGroupChatItem.scope
            CordnMessageRow(
                message = message,
                room = room,
                annotations = ann,
                me = me,
                position = position,
                displayContent = shown,
                edited = edited,
                highlighted = isHighlighted,
                accountViewModel = accountViewModel,
                nav = nav,
                onTapReply = remember(highlighted) { toggleHighlight(highlighted) },
                onQuoteClick = jumpTo,
                onReply = remember(message) { ReplyToMessage(message, replyingTo, editing) },
                onEdit = remember(message, room, annotations) { EditMessage(message, room, editing, replyingTo, annotations) },
                onRetry =
                    remember(coroutineScope, accountViewModel, room, noSession, sendFailed, message) {
                        LaunchSendMessage(coroutineScope, room, message, noSession, sendFailed, accountViewModel, sendError)
                    },
                onDelete =
                    remember(annotations, message, coroutineScope, accountViewModel, room, noSession, sendFailed) {
                        deleteMessage(
                            message,
                            coroutineScope,
                            annotations,
                            room,
                            noSession,
                            sendFailed,
                            accountViewModel,
                            sendError,
                        )
                    },
                onReact =
                    remember(coroutineScope, accountViewModel, room, noSession, sendFailed, message) {
                        EmojiSendHandler(coroutineScope, room, message, noSession, sendFailed, accountViewModel, sendError)
                    },
                onPin = remember(message, annotations, room) { SendMessageClick(message, coroutineScope, annotations, room, noSession, sendFailed, accountViewModel, sendError) },
            )
        }
    }
}
