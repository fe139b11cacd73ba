/*
 * Holds one Cordn group's screen state, which CordnRuntime.publishRooms creates and feeds through
 * update and setMessages. setMessages also derives the annotation index and the newest chat line,
 * so all three always come from the same sorted list. The draft and the read cursor are changed by
 * the screens and persisted by CordnRuntime.saveRoomState.
 */
package com.bririria.amethyst.commons.model.cordnGroups

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.bririria.cordn.client.CordnGroupState
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** One Cordn group as the screens show it: its messages, metadata, members, the unsent draft and how far it was read. */
class CordnGroupChatroom(
    val gid: String,
    val coordinatorPubKey: String,
    state: CordnGroupState,
    draft: String = "",
    lastReadCursor: Long = 0,
) {
    /**
     * Compose state, so the text field recomposes on edits; saveRoomState stores it together with
     * the cursor.
     */
    val draft: MutableState<String> = mutableStateOf(draft)

    private val mutableState = MutableStateFlow(state)
    val state: StateFlow<CordnGroupState> = mutableState

    private val mutableMessages = MutableStateFlow<List<CordnDeliveredMessage>>(emptyList())

    /** Every delivered message, annotations included, oldest first. */
    val messages: StateFlow<List<CordnDeliveredMessage>> = mutableMessages

    private val mutableAnnotations = MutableStateFlow(CordnAnnotationIndex.EMPTY)
    val annotations: StateFlow<CordnAnnotationIndex> = mutableAnnotations

    private val mutableNewest = MutableStateFlow<CordnDeliveredMessage?>(null)

    /** The newest chat line (annotations aside). */
    val newest: StateFlow<CordnDeliveredMessage?> = mutableNewest

    /**
     * Compared with message cursors: a message counts as unread only when its cursor is greater
     * than this value.
     */
    val lastReadCursor = MutableStateFlow(lastReadCursor)

    val metadata: CordnGroupMetadata
        get() = state.value.metadata

    /** The chat lines, newest first. */
    fun rows(): List<CordnDeliveredMessage> = messages.value.filter { !it.envelope.refs.isAnnotation }.reversed()

    /**
     * With the cursor at 10 and messages at cursors 8, 11 and 12, where 12 is an annotation, the
     * count is 1.
     */
    fun unreadCount(): Int = messages.value.count { !it.envelope.refs.isAnnotation && it.cursor > lastReadCursor.value }

    fun update(state: CordnGroupState) {
        mutableState.value = state
    }

    fun setMessages(all: List<CordnDeliveredMessage>) {
        // Sorting by cursor here keeps messages, the annotation index and newest in the same order
        // whatever order the stores return.
        val sorted = all.sortedBy { it.cursor }
        mutableMessages.value = sorted
        mutableAnnotations.value = CordnAnnotationIndex.of(sorted)
        mutableNewest.value = sorted.lastOrNull { !it.envelope.refs.isAnnotation }
    }

    fun markRead() {
        // Uses the highest cursor, annotations included; with no messages the cursor stays as it
        // was.
        lastReadCursor.value = messages.value.maxOfOrNull { it.cursor } ?: lastReadCursor.value
    }
}
