/*
 * Routes actions on a chat message to the chat it came from. MessageRoom defines react, delete,
 * report and reply, and each room kind sends them its own way. A private conversation gift-wraps
 * them to its users, and a geohash cell signs and tags them. A relay group tags them and sends
 * them to its relay, and a Concord community seals them. SendingMessageRoom shares react and
 * delete among the last three, leaving send to add each room's tag or routing. roomFor picks the
 * room from the note's gatherers.
 */
package com.bririria.amethyst.commons.model.rooms

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.concord.ConcordChannel
import com.bririria.amethyst.commons.model.geohashChat.GeohashChatChannel
import com.bririria.amethyst.commons.model.nip17Dm.Chatroom
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.notices.UserNotice
import com.bririria.quartz.experimental.geohashChat.GeohashChatEvent
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import com.bririria.quartz.nip56Reports.ReportType
import com.bririria.quartz.nipC7Chats.ChatEvent
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.flow.SharedFlow

/**
 * The chat a message was posted in, which says how reactions, deletions and reports about it are
 * sent: privately to the room's users, or publicly where the room is public.
 */
interface MessageRoom {
    /** Sends [reaction] to [note]; failures a room can't throw go to [notices]. */
    suspend fun react(
        account: Account,
        note: Note,
        reaction: String,
        notices: SharedFlow<UserNotice>,
    )

    /** Deletes the account's [notes] (reactions or messages) where the room's users see them. */
    suspend fun delete(
        account: Account,
        notes: List<Note>,
    )

    /** Deletes the account's own [note] for everyone in the room. */
    suspend fun removeForEveryone(
        account: Account,
        note: Note,
    ) {
        // Acts only on the account's own note; any other note is ignored without notice.
        if (note.author?.pubkeyHex == account.pubKey) delete(account, listOf(note))
    }

    /**
     * Files a report about [note] or about its author, as each room chooses.
     */
    suspend fun report(
        account: Account,
        note: Note,
        type: ReportType,
        content: String,
    )

    /** Posts [message] in the room as a reply to [replyTo]. */
    suspend fun reply(
        account: Account,
        replyTo: Note,
        message: String,
    )
}

/** A NIP-17 conversation: everything goes gift-wrapped to its users; a report names only the author, so the message stays private. */
class PrivateMessageRoom(
    val chatroom: Chatroom,
) : MessageRoom {
    override suspend fun react(
        account: Account,
        note: Note,
        reaction: String,
        notices: SharedFlow<UserNotice>,
    ) {
        // A note with no event cannot be reacted to.
        val event = note.event ?: return
        // Goes to every user of the conversation key; [notices] is not used here.
        account.chatrooms.send(ReactionEvent.build(event, reaction), chatroom.key.users)
    }

    override suspend fun delete(
        account: Account,
        notes: List<Note>,
    ) {
        // Only events the account signed are named, since it can delete only its own.
        val events = notes.mapNotNull { it.event }.filter { it.pubKey == account.pubKey }
        // An empty selection sends nothing.
        if (events.isNotEmpty()) account.chatrooms.send(DeletionRequestEvent.build(events), chatroom.key.users)
    }

    override suspend fun report(
        account: Account,
        note: Note,
        type: ReportType,
        content: String,
    ) {
        // A note without an author files no report.
        note.author?.let { account.report(it.pubkeyHex, type, content) }
    }

    override suspend fun reply(
        account: Account,
        replyTo: Note,
        message: String,
    ) {
        // The replied-to event goes along so the message can reference it; it may be null.
        account.chatrooms.sendMessage(chatroom, message, replyTo.event)
    }
}

/** A room whose reactions and deletions are events handed to [send], which adds what names the room. */
abstract class SendingMessageRoom : MessageRoom {
    /**
     * Receives an unsigned template and is responsible for tagging it, signing it where needed and
     * sending it.
     */
    protected abstract suspend fun send(
        account: Account,
        template: EventTemplate<*>,
    )

    override suspend fun react(
        account: Account,
        note: Note,
        reaction: String,
        notices: SharedFlow<UserNotice>,
    ) {
        // Returns without sending when the note has no event.
        send(account, ReactionEvent.build(note.event ?: return, reaction))
    }

    override suspend fun delete(
        account: Account,
        notes: List<Note>,
    ) {
        // Only the account's own events are named.
        val events = notes.mapNotNull { it.event }.filter { it.pubKey == account.pubKey }
        // An empty selection sends nothing.
        if (events.isNotEmpty()) send(account, DeletionRequestEvent.build(events))
    }
}

/** The public chat of a geohash cell: reactions and deletions carry the cell's `g` tag, so its listeners get them. */
class GeohashMessageRoom(
    val channel: GeohashChatChannel,
) : SendingMessageRoom() {
    override suspend fun send(
        account: Account,
        template: EventTemplate<*>,
    ) {
        // Appends the g tag to the template's tags, keeping its kind, time and content.
        val tagged = EventTemplate<com.bririria.quartz.nip01Core.core.Event>(template.createdAt, template.kind, template.tags + arrayOf("g", channel.geohash), template.content)
        // Signed here and sent to the account's outbox, unlike the relay group, which sends to a
        // single relay.
        account.sendMyPublicAndPrivateOutbox(account.sign(tagged))
    }

    /**
     * Reports the note itself, publicly.
     */
    override suspend fun report(
        account: Account,
        note: Note,
        type: ReportType,
        content: String,
    ) = account.report(note, type, content)

    override suspend fun reply(
        account: Account,
        replyTo: Note,
        message: String,
    ) {
        // The reply is a geohash chat event for the same cell, referencing the replied-to event.
        account.sendMyPublicAndPrivateOutbox(account.sign(GeohashChatEvent.build(message, channel.geohash, replyTo.event)))
    }
}

/**
 * A NIP-29 relay group: reactions, deletions and replies go to the group's relay with its `h` tag; a
 * reply names its message in an `e` tag marked `reply`, which the minichat counts.
 */
class RelayGroupMessageRoom(
    val channel: RelayGroupChannel,
) : SendingMessageRoom() {
    override suspend fun send(
        account: Account,
        template: EventTemplate<*>,
    ) {
        // The h tag carries the group id; the relay also comes from the group id.
        val tagged = EventTemplate<com.bririria.quartz.nip01Core.core.Event>(template.createdAt, template.kind, template.tags + arrayOf("h", channel.groupId.id), template.content)
        // Only the group's relay receives the event.
        account.sendToRelay(tagged, channel.groupId.relayUrl)
    }

    override suspend fun report(
        account: Account,
        note: Note,
        type: ReportType,
        content: String,
    ) = account.report(note, type, content)

    override suspend fun reply(
        account: Account,
        replyTo: Note,
        message: String,
    ) {
        // The e tag has an empty relay hint and the reply marker. It goes through send, so it
        // gains the h tag as well.
        send(account, EventTemplate<ChatEvent>(TimeUtils.now(), ChatEvent.KIND, arrayOf(arrayOf("e", replyTo.idHex, "", "reply")), message))
    }
}

/**
 * A Concord channel: reactions, deletions and replies travel sealed under the channel's key through
 * the community session, as its messages do; a report names only the author, so the message stays private.
 */
class ConcordMessageRoom(
    val channel: ConcordChannel,
) : SendingMessageRoom() {
    override suspend fun send(
        account: Account,
        template: EventTemplate<*>,
    ) {
        // Signing and sealing happen in the community session, not here.
        account.concord.sendConcordChannelEvent(channel.communityId, channel.channelId, template)
    }

    override suspend fun report(
        account: Account,
        note: Note,
        type: ReportType,
        content: String,
    ) {
        // A note without an author files no report.
        note.author?.let { account.report(it.pubkeyHex, type, content) }
    }

    override suspend fun reply(
        account: Account,
        replyTo: Note,
        message: String,
    ) {
        // The reply tag is passed as an extra tag, in the same form the relay group uses.
        account.concord.sendConcordChannelMessage(channel.communityId, channel.channelId, message, listOf(arrayOf("e", replyTo.idHex, "", "reply")))
    }
}

/**
 * The room [this] note was posted in, among the rooms the program has; null for a note of no room. A
 * Concord message seen on a relay also sits in the relay group its inner `h` tag names; its channel wins.
 */
fun Note.roomFor(account: Account): MessageRoom? =
    inGatherers?.sortedBy { it !is ConcordChannel }?.firstNotNullOfOrNull {
        // Gatherers are sorted so Concord channels come first, since false sorts before true.
        // sortedBy is stable, so the other gatherers keep their order, and the first one a room
        // can be made for wins.
        when (it) {
            is Chatroom -> PrivateMessageRoom(it)
            is GeohashChatChannel -> GeohashMessageRoom(it)
            is RelayGroupChannel -> RelayGroupMessageRoom(it)
            is ConcordChannel -> ConcordMessageRoom(it)
            else -> null
        }
    }

/** [user]'s reactions to this note that are [reaction]. */
fun Note.reactionsOfAuthorLike(
    user: User,
    reaction: String,
): List<Note> = reactions[reaction].orEmpty().filter { it.author == user }
