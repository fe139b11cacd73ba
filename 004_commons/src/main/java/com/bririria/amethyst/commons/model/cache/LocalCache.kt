/*
 * Holds every user, note, addressable note, NIP-29 group and geohash channel the program has seen.
 * [justConsume] is the single way in. It rejects deleted, duplicate, older and badly signed
 * events, loads the event into its note, routes it to profiles, groups, reactions, zaps, replies
 * or deletions, and announces the note on [live]. [consumeDeletion] undoes those links and records
 * the ids and addresses it removed, which [hasBeenDeleted] checks for every later event.
 * [observeNotes] rescans the maps on each bundle and gives observers a fresh, filtered list.
 */
package com.bririria.amethyst.commons.model.cache

import com.bririria.amethyst.commons.model.buzz.BuzzRelayDialect
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent
import com.bririria.quartz.nipC7Chats.ChatEvent
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.geohashChat.GeohashChatChannel
import com.bririria.quartz.experimental.geohashChat.GeohashChatEvent
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.AddressableEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip02FollowList.ContactListEvent
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription

/**
 * The program's in-memory store of what relays sent: one [User] per key, one [Note] per event id,
 * one [AddressableNote] per address. Replaceable events (kinds 0, 3, 10000-19999) and addressable
 * ones (30000-39999) keep only their newest version; deletion requests (kind 5) remove their
 * author's events and keep newer copies of them out.
 *
 * [LocalCache] (the companion) is the program's one cache; other instances are for tests.
 */
open class LocalCache : EventCache {
    /**
     * Regular events are kept in [notes] by id. Replaceable and addressable events are kept only
     * in [addressables], by address.
     */
    val users = LargeCache<HexKey, User>()
    val notes = LargeCache<HexKey, Note>()
    val addressables = LargeCache<Address, AddressableNote>()

    /** Deleted event ids, with the deleting author. */
    private val deletedIds = LargeCache<HexKey, HexKey>()

    /** Deleted addresses, with the time of the newest deletion: versions up to then are gone. */
    private val deletedAddresses = LargeCache<Address, Long>()

    override val live = LiveEventStream()

    /** Checks on-chain zaps (kind 8333) against the `AMETHYST_ONCHAIN_BACKEND` chain backend. */
    val onchainZapResolver by lazy { com.bririria.amethyst.commons.model.nipBCOnchainZaps.OnchainZapResolver(this, { com.bririria.quartz.nipBCOnchainZaps.chain.HttpOnchainBackend.fromSetting() }) }

    /** The NIP-29 groups seen, by id and relay. */
    val relayGroupChannels = LargeCache<GroupId, RelayGroupChannel>()

    fun getRelayGroupChannelIfExists(groupId: GroupId): RelayGroupChannel? = relayGroupChannels.get(groupId)

    fun getOrCreateRelayGroupChannel(groupId: GroupId): RelayGroupChannel = relayGroupChannels.getOrCreate(groupId) { RelayGroupChannel(it) }

    /** A group's metadata, admins or members (39000-39002) go to its channel, a chat message with an `h` tag into it. */
    private fun consumeRelayGroupEvent(
        event: Event,
        note: Note,
        relay: NormalizedRelayUrl,
    ) {
        // Metadata, admin and member events without a `d` tag are ignored. Only these events mark
        // their relay as Buzz.
        if (event.kind in GroupMetadataEvent.KIND..GroupMetadataEvent.MEMBERS_KIND) {
            val id = event.tags.firstOrNull { it.size > 1 && it[0] == "d" }?.get(1) ?: return
            BuzzRelayDialect.markBuzz(relay)
            getOrCreateRelayGroupChannel(GroupId(id, relay)).consume(event)
        } else if (event is ChatEvent) {
            // A GroupId pairs the group id with the relay. The same id on two relays therefore
            // makes two channels. A chat event with no group id is skipped.
            val channel = getOrCreateRelayGroupChannel(GroupId(event.groupId() ?: return, relay))
            note.addGatherer(channel)
            channel.addNote(note)
        }
    }

    override fun getUserIfExists(pubkeyHex: HexKey): User? = users.get(pubkeyHex)

    override fun getOrCreateUser(pubkeyHex: HexKey): User = users.getOrCreate(pubkeyHex) { User(it) }

    /**
     * One string serves both kinds of key: if no event has that id, the string is tried as an
     * address.
     */
    override fun getNoteIfExists(idHex: HexKey): Note? = notes.get(idHex) ?: Address.parse(idHex)?.let { addressables.get(it) }

    override fun getOrCreateNote(idHex: HexKey): Note = notes.getOrCreate(idHex) { Note(it) }

    override fun getAddressableNoteIfExists(address: Address): AddressableNote? = addressables.get(address)

    /** The addressable note of the address written as `kind:pubkey:dTag`. */
    fun getAddressableNoteIfExists(address: String): AddressableNote? = Address.parse(address)?.let { addressables.get(it) }

    override fun getOrCreateAddressableNote(address: Address): AddressableNote = addressables.getOrCreate(address) { AddressableNote(it) }

    /** The geohash cells whose chat messages were seen, by cell. */
    val geohashChannels = LargeCache<String, GeohashChatChannel>()

    fun getGeohashChannelIfExists(geohash: String): GeohashChatChannel? = geohashChannels.get(geohash)

    fun getOrCreateGeohashChannel(geohash: String): GeohashChatChannel = geohashChannels.getOrCreate(geohash) { GeohashChatChannel(it) }

    /**
     * The address check compares the deletion time with the event's own time. For an address
     * deleted at 1000, a version created at 1000 is rejected, and one created at 1001 is taken.
     */
    override fun hasBeenDeleted(event: Event): Boolean {
        if (deletedIds.get(event.id) == event.pubKey) return true
        val address = addressOf(event) ?: return false
        val deletedAt = deletedAddresses.get(address) ?: return false
        return event.createdAt <= deletedAt
    }

    /**
     * True once any deletion of the address is recorded, however old that deletion is.
     */
    override fun hasBeenDeleted(address: Address): Boolean = deletedAddresses.get(address) != null

    override fun justConsume(
        event: Event,
        relay: NormalizedRelayUrl?,
        wasVerified: Boolean,
    ): Boolean {
        if (hasBeenDeleted(event)) return false
        val address = addressOf(event)
        val note = if (address != null) getOrCreateAddressableNote(address) else getOrCreateNote(event.id)
        // The relay is recorded before the duplicate and signature checks. So it is kept even when
        // the call returns false.
        relay?.let {
            note.addRelay(it)
            getOrCreateUser(event.pubKey).addRelaySeenOn(it)
        }
        val held = note.event
        // Already held: the same event, or a newer version of the address.
        if (held != null && (held.id == event.id || (address != null && held.createdAt >= event.createdAt))) return false
        // The signature is checked only after the cheaper checks have passed.
        if (!wasVerified && !event.verify()) return false

        val author = getOrCreateUser(event.pubKey)
        note.loadEvent(event, author)
        // Routing and announcing go ahead only if the note now holds exactly this instance.
        if (note.event !== event) return false
        // Group routing needs a relay, because every GroupId includes one.
        if (relay != null) consumeRelayGroupEvent(event, note, relay)

        // A reaction is added to the note it reacts to. A zap receipt is added to every zapped
        // post. An on-chain zap is put on its post as UNVERIFIED, with the amount the event
        // claims. Reply linking runs only for events that matched none of the earlier branches.
        when (event) {
            is MetadataEvent -> author.updateMetadata(event)
            is ContactListEvent -> author.updateContactList(event)
            is AdvertisedRelayListEvent -> author.updateRelayList(event)
            is DeletionRequestEvent -> consumeDeletion(event)
            is ReactionEvent -> event.reactedTo()?.let { getOrCreateNote(it).addReaction(event.reaction(), note) }
            is ZapReceiptEvent -> event.zappedPost().forEach { getOrCreateNote(it).addZap(note) }
            is com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent ->
                event.zappedPost()?.let { getOrCreateNote(it).putOnchainZap(com.bririria.amethyst.commons.model.OnchainZapEntry(note, com.bririria.amethyst.commons.model.OnchainZapStatus.UNVERIFIED, event.claimedSats(), 0)) }
            else -> replyTarget(event)?.let { getOrCreateNote(it).addReply(note) }
        }
        if (event is GeohashChatEvent) {
            event.geohash()?.let(::getOrCreateGeohashChannel)?.let { note.addGatherer(it); it.addNote(note) }
        }
        // Each consumed event is announced as a bundle of one note.
        live.newNotes(setOf(note))
        return true
    }

    /** Removes the events [deletion] names that its author wrote, and remembers them as deleted. */
    private fun consumeDeletion(deletion: DeletionRequestEvent) {
        val removed = HashSet<Note>()
        // Ids whose events are held but were written by someone else are left alone.
        deletion.deleteEventIds().forEach { id ->
            val note = notes.get(id)
            val event = note?.event
            if (event == null) {
                // Not seen yet: keep the id out until an event by someone else shows it is not theirs.
                deletedIds.getOrCreate(id) { deletion.pubKey }
            } else if (event.pubKey == deletion.pubKey) {
                deletedIds.getOrCreate(id) { deletion.pubKey }
                if (event is ReactionEvent) {
                    // A note is detached from the note it reacted to or replied to, so those notes
                    // no longer count it.
                    event.reactedTo()?.let { notes.get(it)?.removeReaction(note) }
                } else {
                    replyTarget(event)?.let { notes.get(it)?.removeReply(note) }
                }
                note.unloadEvent()
                // Removing the note from [notes] means a later look-up of the id builds a new,
                // empty note.
                notes.remove(id)
                removed.add(note)
            }
        }
        deletion.deleteAddresses().forEach { address ->
            if (address.pubKeyHex != deletion.pubKey) return@forEach
            val before = deletedAddresses.get(address)
            // Only the newest deletion time is kept. A stored time of 500 survives a deletion made
            // at 400, while a deletion made at 600 replaces it.
            if (before == null || before < deletion.createdAt) {
                // LargeCache has no put, so the value is replaced by removing it and then creating
                // it again.
                deletedAddresses.remove(address)
                deletedAddresses.getOrCreate(address) { deletion.createdAt }
            }
            val note = addressables.get(address) ?: return@forEach
            val event = note.event ?: return@forEach
            // Only versions created at or before the deletion are unloaded. The addressable note
            // itself stays in the map, without its event.
            if (event.createdAt <= deletion.createdAt) {
                note.unloadEvent()
                removed.add(note)
            }
        }
        // The whole request is reported as one bundle; nothing is sent if nothing was removed.
        live.deletedNotes(removed)
    }

    /** The notes whose events match [filter], now and as new events arrive. */
    fun observeNotes(filter: Filter): Flow<List<Note>> =
        live.newEventBundles
            // The first list is made once the stream is subscribed, so no event arriving meanwhile is missed.
            .onSubscription { emit(emptySet()) }
            .map { notesMatching(filter) }

    /** The events matching [filter] that are [T]s, now and as new events arrive. */
    inline fun <reified T : Event> observeEvents(filter: Filter): Flow<List<T>> = observeNotes(filter).map { notes -> notes.mapNotNull { it.event as? T } }

    /**
     * All matches are sorted newest first, and the limit is applied afterwards. With limit 2 and
     * matches created at 5, 9 and 7, the result is the notes at 9 and 7. Notes without events
     * never match.
     */
    fun notesMatching(filter: Filter): List<Note> {
        val matches: (HexKey, Note) -> Boolean = { _, note -> note.event?.let(filter::match) == true }
        // The matching lambda ignores its key. toValue only turns the Address into a HexKey so the
        // same lambda fits both maps.
        return (notes.filter(matches) + addressables.filter { k, v -> matches(k.toValue(), v) })
            .sortedByDescending { it.event?.createdAt ?: 0 }
            .let { list -> filter.limit?.let { list.take(it) } ?: list }
    }

    /** The default cache of the program. */
    companion object Default : LocalCache() {
        private val ADDRESSABLE = 30000..39999
        private val REPLACEABLE = 10000..19999

        /** The id of the event [event] replies to (NIP-10): its `reply`-marked `e` tag, else its `root`-marked one. */
        private fun replyTarget(event: Event): HexKey? {
            // Only `e` tags with at least four entries are considered. A `reply` marker is
            // preferred over `root`.
            fun marked(marker: String) = event.tags.firstOrNull { it.size >= 4 && it[0] == "e" && it[3] == marker }?.get(1)
            return marked("reply") ?: marked("root")
        }

        /** The address under which the newest version of [event] is kept, or null for regular events. */
        fun addressOf(event: Event): Address? =
            when {
                // A typed AddressableEvent is checked first and supplies its own address.
                event is AddressableEvent -> event.address()
                // An addressable kind with no `d` tag gets the empty d-tag.
                event.kind in ADDRESSABLE -> Address(event.kind, event.pubKey, event.tags.firstOrNull { it.size >= 2 && it[0] == "d" }?.get(1) ?: "")
                // Replaceable kinds 0, 3 and 10000-19999 are all kept under the empty d-tag, so a
                // newer version replaces an older one.
                event.kind == 0 || event.kind == 3 || event.kind in REPLACEABLE -> Address(event.kind, event.pubKey, "")
                else -> null
            }
    }
}

/** The addressable notes of [kind] written by [pubKey]. */
fun LargeCache<Address, AddressableNote>.filter(
    kind: Int,
    pubKey: HexKey,
): List<AddressableNote> = filter { address, _ -> address.kind == kind && address.pubKeyHex == pubKey }
