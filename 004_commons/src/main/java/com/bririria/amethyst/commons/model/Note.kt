/*
 * A Note is a cache slot keyed by event id. It fills in once the event arrives and gathers what
 * points at it: relays, reactions, zaps, on-chain zaps, replies and the channels it sits in. Each
 * of these is an immutable value swapped under the note's lock, so readers of the volatile fields
 * always see a whole list or map. Every real change bumps one flow in a NoteFlowSet that flow()
 * makes on first use and clearFlow drops when nothing collects it. AddressableNote keys the slot
 * by address and only takes newer versions.
 */
package com.bririria.amethyst.commons.model

import androidx.compose.runtime.Stable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip19Bech32.entities.NAddress
import com.bririria.quartz.nip19Bech32.entities.NEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An event slot in the cache, known by its id before the event itself arrives: [event] and
 * [author] are null until it is loaded. [relays] lists the relays the event was seen on.
 */
@Stable
open class Note(
    val idHex: HexKey,
) {
    /**
     * Volatile, so a thread reading the note sees an event that another thread loaded.
     */
    @Volatile
    var event: Event? = null
        /**
         * Only the note and its subclasses set it, through loadEvent and unloadEvent.
         */
        protected set

    @Volatile
    var author: User? = null
        protected set

    /** Relays the event came from, first seen first. */
    @Volatile
    var relays: List<NormalizedRelayUrl> = emptyList()
        /**
         * Always replaced whole and never changed in place, so a reader holding the list keeps a
         * consistent copy.
         */
        private set

    /** Reactions to this note (NIP-25): the reaction notes by reaction (`+` for a like), first seen first. */
    @Volatile
    var reactions: Map<String, List<Note>> = emptyMap()
        private set

    /** Zap receipts (NIP-57) for this note, first seen first. */
    @Volatile
    var zaps: List<Note> = emptyList()
        private set

    /** On-chain zaps (kind 8333) of this note, by the zap's id. */
    @Volatile
    var onchainZaps: Map<HexKey, OnchainZapEntry> = emptyMap()
        private set

    /** Notes that reply to this one (NIP-10 `reply` marker, or `root` when no `reply` is given). */
    @Volatile
    var replies: List<Note> = emptyList()
        private set

    /** The channels (relay groups, ...) this note was posted in. */
    @Volatile
    private var gatherers: Set<Channel>? = null

    /**
     * Returns the same set as getInGatherers: null until the first addGatherer.
     */
    val inGatherers: Set<Channel>? get() = gatherers

    /**
     * Sets the JVM name of this accessor to gatherers.
     */
    @JvmName("gatherers")
    fun getInGatherers(): Set<Channel>? = gatherers

    fun addGatherer(channel: Channel) {
        // The set is read and replaced under the note's lock, so two concurrent adds cannot lose
        // one another. Adding a known channel leaves the set equal.
        synchronized(this) { gatherers = gatherers.orEmpty() + channel }
    }

    /**
     * Null until flow() is called. Every change method reaches it through ?., so changes made
     * before then notify nobody.
     */
    private var flowSet: NoteFlowSet? = null

    /** Sets the event this note stands for; the event is not replaced once set. */
    open fun loadEvent(
        event: Event,
        author: User,
    ) {
        this.event = event
        this.author = author
        // The event and author are both assigned before the bump, so collectors see them together.
        flowSet?.metadata?.invalidateData()
    }

    /** Forgets the event (it was deleted by its author); the slot stays for observers. */
    fun unloadEvent() {
        // The author stays set. Only the event is cleared.
        this.event = null
        flowSet?.metadata?.invalidateData()
    }

    /** Adds [relay] to the relays this note was seen on; true if it is new. */
    fun addRelay(relay: NormalizedRelayUrl): Boolean {
        // The check and the append share the lock, so a relay reported twice at the same time is
        // added once. The notice is sent after the lock is released.
        synchronized(this) {
            if (relay in relays) return false
            relays = relays + relay
        }
        flowSet?.relays?.invalidateData()
        return true
    }

    /** Adds [reactionNote] under [reaction]; true if it is new. */
    fun addReaction(
        reaction: String,
        reactionNote: Note,
    ): Boolean {
        synchronized(this) {
            // The first reaction of a kind creates its list. For example, a first "+" from note A
            // gives {"+": [A]}, and a second from B gives {"+": [A, B]}.
            val reactors = reactions[reaction].orEmpty()
            if (reactionNote in reactors) return false
            reactions = reactions + (reaction to reactors + reactionNote)
        }
        flowSet?.reactions?.invalidateData()
        return true
    }

    /** Drops [reactionNote] from the reactions (it was deleted). */
    fun removeReaction(reactionNote: Note) {
        synchronized(this) {
            // Returns without notifying when the note is under no reaction.
            if (reactions.values.none { reactionNote in it }) return
            // Removes the note from every reaction and drops keys left empty. For example, {"+":
            // [A], "x": [A, B]} without A gives {"x": [B]}.
            reactions = reactions.mapValues { (_, reactors) -> reactors - reactionNote }.filterValues { it.isNotEmpty() }
        }
        flowSet?.reactions?.invalidateData()
    }

    /** Adds the zap receipt [zapNote]; true if it is new. */
    fun addZap(zapNote: Note): Boolean {
        synchronized(this) {
            // Note does not override equals, so this check compares instances.
            if (zapNote in zaps) return false
            zaps = zaps + zapNote
        }
        flowSet?.zaps?.invalidateData()
        return true
    }

    /** Adds or replaces the on-chain zap [entry] (keyed by its source note); observers of [zaps] hear of it. */
    fun putOnchainZap(entry: OnchainZapEntry) {
        synchronized(this) {
            // OnchainZapEntry is a data class, so an entry equal to the held one is skipped. A
            // change in status or amount counts as new and replaces the held entry.
            if (onchainZaps[entry.source.idHex] == entry) return
            onchainZaps = onchainZaps + (entry.source.idHex to entry)
        }
        // On-chain zaps share the zaps flow; there is no separate flow for them.
        flowSet?.zaps?.invalidateData()
    }

    /** Adds [reply] to the notes replying to this one; true if it is new. */
    fun addReply(reply: Note): Boolean {
        synchronized(this) {
            // A repeated reply returns false and notifies nobody.
            if (reply in replies) return false
            replies = replies + reply
        }
        flowSet?.replies?.invalidateData()
        return true
    }

    /** Drops [reply] from the replies (it was deleted). */
    fun removeReply(reply: Note) {
        synchronized(this) {
            // Nothing is notified when the note was not among the replies.
            if (reply !in replies) return
            replies = replies - reply
        }
        flowSet?.replies?.invalidateData()
    }

    fun createdAt(): Long? = event?.createdAt

    /** A relay this note was seen on, to hint at where others can find it. */
    fun relayHintUrl(): NormalizedRelayUrl? = relays.firstOrNull()

    /** The NIP-19 code that points at this note, with its author, kind and relays. */
    open fun toNEvent(): String = NEvent.create(idHex, author?.pubkeyHex ?: event?.pubKey, event?.kind, relays.take(3))

    /** A NIP-21 link to this note. */
    fun toNostrUri(): String = "nostr:${toNEvent()}"

    /** The flows observers of this note collect; made on first use. */
    @Synchronized
    fun flow(): NoteFlowSet = flowSet ?: NoteFlowSet(this).also { flowSet = it }

    /** Drops the flows once nothing collects them. */
    @Synchronized
    fun clearFlow() {
        // The set is kept while any of its five flows has a collector. A later flow() builds a new
        // set whose flows start from a fresh NoteState.
        if (flowSet?.isInUse() == false) flowSet = null
    }

    /** Tells this note's observers that it changed (its event, or what hangs on it). */
    fun invalidate() {
        // Only the metadata flow is bumped. Collectors of relays, reactions, zaps and replies are
        // not told.
        flowSet?.metadata?.invalidateData()
    }

    override fun toString(): String = "Note($idHex)"
}

/**
 * A replaceable or addressable event's slot, known by its [address]: a newer version of the
 * event replaces the one held.
 */
@Stable
class AddressableNote(
    val address: Address,
) : Note(address.toValue()) {
    /** Takes [event] when it is newer than the held version (or none is held). */
    override fun loadEvent(
        event: Event,
        author: User,
    ) {
        // Read once, so the comparison works on one snapshot of the volatile field.
        val current = this.event
        // The newer createdAt wins. On a tie, the event with the smaller id wins, and an equal id
        // is not loaded again.
        if (current == null || current.createdAt < event.createdAt || (current.createdAt == event.createdAt && current.id > event.id)) {
            super.loadEvent(event, author)
        }
    }

    /**
     * Returns the d tag part of the address.
     */
    fun dTag(): String = address.dTag

    /**
     * Encodes the address rather than an event id, so the code keeps pointing at whichever version
     * is newest. Only the first three relays are included.
     */
    override fun toNEvent(): String = NAddress.create(address.kind, address.pubKeyHex, address.dTag, relays.take(3))

    override fun toString(): String = "AddressableNote(${address.toValue()})"
}

/** One observation of a [Note]: a new instance on every change, so state flows emit it. */
@Stable
class NoteState(
    val note: Note,
)

/** A state flow of [NoteState] that emits again when [invalidateData] is called. */
class NoteBundledRefresherFlow(
    private val note: Note,
) {
    /**
     * Starts with a NoteState, so a new collector receives a value at once.
     */
    private val state = MutableStateFlow(NoteState(note))
    val stateFlow: StateFlow<NoteState> = state

    /**
     * NoteState has no equals of its own, so every call stores an unequal value and the flow
     * emits.
     */
    fun invalidateData() {
        state.value = NoteState(note)
    }

    /**
     * subscriptionCount counts the collectors currently active on the state flow.
     */
    fun hasObservers() = state.subscriptionCount.value > 0
}

class NoteFlowSet(
    note: Note,
) {
    /** The note's event and what is known about it. */
    val metadata = NoteBundledRefresherFlow(note)

    /** The relays the note was seen on. */
    val relays = NoteBundledRefresherFlow(note)

    /** The note's reactions. */
    val reactions = NoteBundledRefresherFlow(note)

    /** The note's zap receipts. */
    val zaps = NoteBundledRefresherFlow(note)

    /** The notes replying to it. */
    val replies = NoteBundledRefresherFlow(note)

    /**
     * clearFlow relies on this check to decide whether to drop the set.
     */
    fun isInUse() = metadata.hasObservers() || relays.hasObservers() || reactions.hasObservers() || zaps.hasObservers() || replies.hasObservers()
}
