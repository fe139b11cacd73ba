package com.bririria.amethyst.commons.model.concord

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.concord.cord02Community.ConcordCommunityListEntry
import com.bririria.quartz.concord.cord02Community.ConcordCommunityState
import com.bririria.quartz.concord.cord03Channels.ConcordChannelKeyring
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One community this device follows: it listens on the community's relays to the control plane
 * (the owner's state, newest wins) and to every channel plane whose key it holds, opens what comes
 * and gathers each channel's messages into its [ConcordChannel].
 */
class ConcordCommunitySession(
    private val account: Account,
    entry: ConcordCommunityListEntry,
) {
    private val entryFlow = MutableStateFlow(entry)
    val entry: ConcordCommunityListEntry get() = entryFlow.value

    private val stateFlow = MutableStateFlow<ConcordCommunityState?>(null)
    val state: StateFlow<ConcordCommunityState?> = stateFlow

    /** When the state in [state] was signed. */
    @Volatile
    var stateAt: Long = 0
        private set

    /** The pins of each channel (rumor id to the second the pin ends), as the state gives them. */
    val pinHeads = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())

    /** True once the relays have sent all they hold of the control plane. */
    val controlDrained = MutableStateFlow(false)

    private val channels = ConcurrentHashMap<String, ConcordChannel>()
    private val harvestStarted = AtomicBoolean(false)
    private val subId = account.client.newSubId()

    fun channel(channelId: String): ConcordChannel = channels.getOrPut(channelId) { ConcordChannel(entry.id, channelId, this) }

    fun relays(): Set<NormalizedRelayUrl> = entry.relays.mapNotNullTo(HashSet()) { RelayUrlNormalizer.normalizeOrNull(it) }

    fun controlKey(): ByteArray = ConcordChannelKeyring.controlKey(entry.root, entry.rootEpoch)

    /** Every key of [channelId] this device holds, the one to send with last. */
    fun keysOf(channelId: String): List<ByteArray> {
        val public = ConcordChannelKeyring.publicChannelKey(entry.root, channelId)
        val private = ConcordChannelKeyring.heldKeys(entry, channelId)
        val isPrivate = state.value?.channels?.get(channelId)?.definition?.private == true
        return if (isPrivate) listOf(public) + private else private + public
    }

    /** The plane addresses (wrap authors) of every channel key held. */
    fun channelAddresses(): Set<HexKey> =
        state.value
            ?.channels
            ?.keys
            .orEmpty()
            .flatMapTo(HashSet()) { id -> keysOf(id).map { ConcordChannelKeyring.planeAddress(it) } }

    fun holdsRumor(rumorId: String): Boolean = channels.values.any { it.notes.containsKey(rumorId) }

    /** True the first time only: the member harvest runs once per session. */
    fun beginMemberHarvest(): Boolean = harvestStarted.compareAndSet(false, true)

    /** Takes [state], signed at [signedAt], when it is newer than the one held; keeps its private keys in the list. */
    fun applyState(
        state: ConcordCommunityState,
        signedAt: Long,
    ) {
        synchronized(this) {
            if (signedAt < stateAt || (signedAt == stateAt && state == stateFlow.value)) return
            stateAt = signedAt
            val updated = entry.copy(name = state.name, relays = state.relays.ifEmpty { entry.relays }, channelKeys = state.privateKeys)
            if (updated != entry) {
                entryFlow.value = updated
                runCatching { account.concordChannelList.put(updated) }
            }
            stateFlow.value = state
            pinHeads.value = state.pins
        }
        subscribe()
    }

    /** Opens [wrap] with the control key or a channel key and takes what it holds. */
    fun consume(
        wrap: Event,
        relay: NormalizedRelayUrl?,
    ) {
        val control = controlKey()
        if (wrap.pubKey == ConcordChannelKeyring.planeAddress(control)) {
            val inner = ConcordChannelKeyring.open(control, wrap) ?: return
            if (inner.pubKey != entry.controlPk || inner.kind != CONTROL_KIND) return
            ConcordCommunityState.fromJsonOrNull(inner.content)?.let { applyState(it, inner.createdAt) }
            return
        }
        for (channelId in state.value?.channels?.keys.orEmpty()) {
            val key = keysOf(channelId).firstOrNull { ConcordChannelKeyring.planeAddress(it) == wrap.pubKey } ?: continue
            val inner = ConcordChannelKeyring.open(key, wrap) ?: return
            take(channelId, inner, relay)
            return
        }
    }

    /** Keeps [inner], opened or sent in [channelId], in the cache; all but a reaction or deletion join the channel's messages. */
    fun take(
        channelId: String,
        inner: Event,
        relay: NormalizedRelayUrl?,
    ) {
        account.cache.justConsume(inner, relay, true)
        if (inner.kind == ReactionEvent.KIND || inner.kind == DeletionRequestEvent.KIND) return
        val note = account.cache.getOrCreateNote(inner.id)
        note.addGatherer(channel(channelId))
        channel(channelId).addNote(note)
    }

    @Volatile
    private var subscribed: Pair<Set<NormalizedRelayUrl>, List<HexKey>>? = null

    /** (Re)opens the subscription to the control plane and every channel plane held, when they changed. */
    fun subscribe() {
        // The authors are read and the subscription opened under one lock, so the newest state's
        // planes are the ones opened last.
        synchronized(this) {
            val relays = relays()
            if (relays.isEmpty()) return
            val authors = listOf(ConcordChannelKeyring.planeAddress(controlKey())) + channelAddresses().sorted()
            if (subscribed == relays to authors) return
            subscribed = relays to authors
            val filters = listOf(Filter(kinds = listOf(ConcordChannelKeyring.WRAP_KIND), authors = authors))
            val listener =
                object : IRequestListener {
                    override fun onEvent(
                        relay: NormalizedRelayUrl,
                        event: Event,
                        isLive: Boolean,
                    ) = consume(event, relay)

                    override fun onEose(relay: NormalizedRelayUrl) {
                        controlDrained.value = true
                    }
                }
            account.client.openReqSubscription(subId, relays.associateWith { filters }, listener)
        }
    }

    fun close() = account.client.close(subId)

    companion object {
        /** The inner event of the control plane: the owner's whole state as JSON. Chosen here. */
        const val CONTROL_KIND = 3415
    }
}

/** The sessions of the user's communities, one per community in the list. */
class ConcordCommunitySessions(
    private val account: Account,
) {
    private val sessions = ConcurrentHashMap<String, ConcordCommunitySession>()

    /** Bumped each time a session starts. */
    val revision = MutableStateFlow(0)

    /** The session of [communityId], started on first use when the community is in the list. */
    fun sessionFor(communityId: String): ConcordCommunitySession? {
        sessions[communityId]?.let { return it }
        val entry = account.concordChannelList.liveCommunities.value.firstOrNull { it.id == communityId } ?: return null
        var created = false
        val session =
            synchronized(this) {
                sessions.getOrPut(communityId) { created = true; ConcordCommunitySession(account, entry) }
            }
        if (created) {
            session.subscribe()
            revision.value++
        }
        return session
    }

    fun closeAll() {
        sessions.values.forEach { it.close() }
        sessions.clear()
    }
}
