/*
 * Runs the account's NIP-17 inbox and outbox. start opens one subscription for gift wraps tagged
 * to the account. Each arriving wrap is consumed on the account scope: skipped if its id was seen,
 * otherwise unwrapped with the signer, and its rumor is cached and, for a chat message, attached
 * to the room of its other members. send builds one rumor, then seals and wraps it separately for
 * each receiver, the account included, and publishes each wrap to that receiver's DM relays. It
 * then consumes the rumor locally, and openedWraps is the dedupe set that both paths share.
 */
package com.bririria.amethyst.commons.model.nip17Dm

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.cache.LargeCache
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip02FollowList.ContactListEvent
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.nip17Dm.base.ChatroomKey
import com.bririria.quartz.nip17Dm.messages.ChatMessageEvent
import com.bririria.quartz.nip17Dm.settings.DmRelayListEvent
import com.bririria.quartz.nip59Giftwrap.seals.SealedRumorEvent
import com.bririria.quartz.nip59Giftwrap.wraps.GiftWrapEvent
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * The account's NIP-17 conversations: gift wraps to the account are opened and their rumors go into
 * the cache, chat messages into the [Chatroom] of their other participants; what the account sends is
 * sealed and wrapped once per participant, itself included.
 */
class AccountChatrooms(
    private val account: Account,
) {
    /**
     * Filled only through getOrCreate, keyed by the participants other than the account.
     */
    val rooms = LargeCache<ChatroomKey, Chatroom>()

    /**
     * Ids of wraps already handled; consume skips any wrap whose id is already in this set.
     */
    private val openedWraps = ConcurrentHashMap.newKeySet<HexKey>()

    private val subId = account.client.newSubId()

    /** The room with [users] (the other participants; the account alone for notes to self). */
    fun getOrCreate(users: Collection<HexKey>): Chatroom {
        // The account is dropped from the key unless no one else is left: with the account A, {A,
        // B} gives {B} and {A} gives {A}.
        val others = users.filter { it != account.pubKey }.toSet().ifEmpty { setOf(account.pubKey) }
        return rooms.getOrCreate(ChatroomKey(others)) { Chatroom(it) }
    }

    /** Where [pubKey] reads direct messages: their kind-10050 list, else their inbox, else the account's outbox. */
    fun dmRelaysOf(pubKey: HexKey): Set<NormalizedRelayUrl> {
        val listed = (account.cache.getAddressableNoteIfExists(Address(DmRelayListEvent.KIND, pubKey, ""))?.event as? DmRelayListEvent)?.allRelays().orEmpty()
        // Falls back in order: kind-10050 relays first, then the user's inbox relays, then the
        // account's own outbox relays when both are empty.
        return listed.ifEmpty { account.cache.getUserIfExists(pubKey)?.inboxRelays().orEmpty() }.toSet().ifEmpty { account.outboxRelays.flow.value }
    }

    /** Opens [wrap] if it is for the account and not opened yet; its rumor goes into the cache. */
    suspend fun consume(wrap: GiftWrapEvent) {
        // The id is recorded before unwrapping, so a wrap that cannot be opened is not tried
        // again.
        if (!openedWraps.add(wrap.id)) return
        // Null when the wrap cannot be opened with the account's signer; nothing is cached then.
        val rumor = wrap.unwrapRumor(account.signer) ?: return
        consumeRumor(rumor)
    }

    private fun consumeRumor(rumor: Event) {
        account.cache.justConsume(rumor, null, true)
        // Every rumor is cached whatever its kind; only chat messages also join a room.
        if (rumor is ChatMessageEvent) {
            val note = account.cache.getOrCreateNote(rumor.id)
            // The room comes from the message's members, and getOrCreate strips the account, so
            // received and sent messages of one conversation land in the same room.
            val room = getOrCreate(rumor.groupMembers())
            note.addGatherer(room)
            room.addNote(note)
        }
    }

    /** Sends [template] privately to [to] and the account: one gift wrap each, on each receiver's DM relays. */
    suspend fun send(
        template: EventTemplate<*>,
        to: Collection<HexKey>,
    ): Event {
        // The rumor is built once and then sealed for each receiver, so every copy carries the
        // same event.
        val rumor = SealedRumorEvent.rumor(template, account.signer)
        (to + account.pubKey).toSet().forEach { receiver ->
            val wrap = GiftWrapEvent.create(SealedRumorEvent.create(rumor, receiver, account.signer), receiver)
            // Marks this wrap as opened in advance, because the copy for the account comes back
            // through start's subscription and is not unwrapped again.
            openedWraps.add(wrap.id)
            // Each wrap goes only to its own receiver's DM relays.
            account.client.publish(wrap, dmRelaysOf(receiver))
        }
        // Cached here because the account's own wrap is skipped when it comes back.
        consumeRumor(rumor)
        return rumor
    }

    /** Sends [message] to the room's users, as a reply to [replyTo] when given. */
    suspend fun sendMessage(
        room: Chatroom,
        message: String,
        replyTo: Event? = null,
    ): Event = send(ChatMessageEvent.build(message, room.key.users - account.pubKey, replyTo?.id), room.key.users)

    /** Keeps the account's gift wraps coming from its DM relays (and home relays) until the account stops. */
    fun start() {
        // The relays are read once, when start runs; later changes to the DM or home relay lists
        // do not reach this subscription.
        val relays = dmRelaysOf(account.pubKey) + account.homeRelays.flow.value
        val filter = Filter(kinds = listOf(GiftWrapEvent.KIND), tags = mapOf("p" to listOf(account.pubKey)))
        val listener =
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    // onEvent is not a suspending context, so unwrapping runs in a new coroutine
                    // on the account scope.
                    if (event is GiftWrapEvent) account.scope.launch { consume(event) }
                }
            }
        // The same filter is sent to every relay, under this instance's single subscription id.
        account.client.openReqSubscription(subId, relays.associateWith { listOf(filter) }, listener)
    }
}

/** Adds the geohash cell [geohash] to the account's follow list (a `g` tag of kind 3). */
suspend fun Account.followGeohash(geohash: String) {
    // With an existing list, the g tag is added only if it is not already there. With no list yet,
    // a new kind-3 template is made with empty content and just that tag.
    val template =
        kind3FollowList.followListEvent?.update { addUniqueValueIfNew(arrayOf("g", geohash)) }
            ?: eventTemplate<ContactListEvent>(ContactListEvent.KIND, "") { add(arrayOf("g", geohash)) }
    // The signed list is handed to sendMyPublicAndPrivateOutbox.
    sendMyPublicAndPrivateOutbox(sign(template))
}
