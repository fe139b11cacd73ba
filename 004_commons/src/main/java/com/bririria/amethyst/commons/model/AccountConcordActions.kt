package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.actions.ConcordActions
import com.bririria.amethyst.commons.actions.ConcordChannelPins
import com.bririria.amethyst.commons.actions.ConcordPinnedMessage
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.concord.cord02Community.ConcordChannel
import com.bririria.quartz.concord.cord02Community.ConcordCommunityListEntry
import com.bririria.quartz.concord.cord02Community.ConcordCommunityState
import com.bririria.quartz.concord.cord02Community.ImagePointer
import com.bririria.quartz.concord.cord03Channels.ConcordChannelKeyring
import com.bririria.quartz.concord.cord04Roles.ChannelEntity
import com.bririria.quartz.concord.cord04Roles.ConcordLimits
import com.bririria.quartz.concord.cord05Invites.ConcordInviteBundle
import com.bririria.quartz.concord.cord05Invites.ConcordInviteListEntry
import com.bririria.quartz.concord.cord05Invites.InviteBundleStatus
import com.bririria.quartz.concord.cord05Invites.ParsedInviteLink
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The account's Concord jobs: communities, channels, invites, messages and pins. The owner of a
 * community changes it by publishing its whole next state on the control plane; members read it.
 */
class AccountConcordActions(
    val account: Account,
) {
    val concordClient: INostrClient get() = account.client

    private val redeeming = ConcurrentHashMap.newKeySet<String>()

    private fun newKey(): String = RandomInstance.bytes(32).toHexKey()

    private fun session(communityId: String): ConcordCommunitySession =
        account.concordSessions.sessionFor(communityId) ?: throw IllegalArgumentException("Not in community $communityId")

    private fun requireName(name: String): String =
        name.trim().also { require(it.isNotEmpty() && ConcordLimits.nameFits(it)) { "A name takes 1 to ${ConcordLimits.NAME_MAX_BYTES} bytes" } }

    /** Creates a community owned by the user, with one public channel "general"; its id. */
    suspend fun createConcordCommunity(
        name: String,
        about: String,
        icon: ImagePointer?,
        banner: ImagePointer?,
        relays: List<String>,
    ): String {
        val entry = ConcordCommunityListEntry(newKey(), newKey(), 0, account.pubKey, relays, requireName(name))
        account.concordChannelList.put(entry)
        val state = ConcordCommunityState(entry.name, about, icon, banner, relays, mapOf(newKey() to ConcordChannel(ChannelEntity("general"))), setOf(account.pubKey))
        publishState(entry.id, state)
        return entry.id
    }

    /** The community's name as its state gives it, else as the list keeps it. */
    fun currentConcordName(
        session: ConcordCommunitySession?,
        entry: ConcordCommunityListEntry,
    ): String = session?.state?.value?.name?.ifBlank { null } ?: entry.name

    /** Publishes [update] of the community's state; only its owner can. */
    suspend fun updateConcordState(
        communityId: String,
        update: (ConcordCommunityState) -> ConcordCommunityState,
    ) {
        val current = session(communityId).state.value ?: ConcordCommunityState(name = session(communityId).entry.name)
        publishState(communityId, update(current))
    }

    private suspend fun publishState(
        communityId: String,
        state: ConcordCommunityState,
    ) {
        val session = session(communityId)
        check(session.entry.controlPk == account.pubKey) { "Only the community's owner can change it" }
        val at = maxOf(TimeUtils.now(), session.stateAt + 1)
        val inner = account.sign(EventTemplate<Event>(at, ConcordCommunitySession.CONTROL_KIND, arrayOf(arrayOf("h", communityId)), state.toJson()))
        val wrap = ConcordChannelKeyring.seal(session.controlKey(), inner)
        check(concordClient.publishAndConfirm(wrap, session.relays())) { "No relay of the community took the change" }
        session.applyState(state, at)
    }

    suspend fun createConcordChannel(
        communityId: String,
        name: String,
        makePrivate: Boolean,
        accessRoleName: String,
    ) {
        val definition = ChannelEntity(requireName(name), makePrivate, accessRoleName.takeIf { makePrivate })
        val id = newKey()
        updateConcordState(communityId) {
            it.copy(
                channels = it.channels + (id to ConcordChannel(definition)),
                privateKeys = if (makePrivate) it.privateKeys + (id to listOf(newKey())) else it.privateKeys,
            )
        }
    }

    suspend fun renameConcordChannel(
        communityId: String,
        channelId: String,
        newName: String,
    ) = changeChannel(communityId, channelId) { it.copy(definition = it.definition.copy(name = requireName(newName))) }

    /** Deletes the channel [channelId] ([name] as the user saw it) with its keys and pins. */
    suspend fun deleteConcordChannel(
        communityId: String,
        channelId: String,
        name: String,
    ) = updateConcordState(communityId) {
        require(channelId in it.channels) { "No channel $name" }
        it.copy(channels = it.channels - channelId, privateKeys = it.privateKeys - channelId, pins = it.pins - channelId)
    }

    /** Makes the channel private under a new key, held by [accessRoleName]. */
    suspend fun privatizeConcordChannel(
        communityId: String,
        channelId: String,
        accessRoleName: String,
    ) = updateConcordState(communityId) {
        val channel = it.channels[channelId] ?: throw IllegalArgumentException("No channel $channelId")
        it.copy(
            channels = it.channels + (channelId to channel.copy(definition = channel.definition.copy(private = true, accessRole = accessRoleName), keyEpoch = channel.keyEpoch + 1)),
            privateKeys = it.privateKeys + (channelId to it.privateKeys[channelId].orEmpty() + newKey()),
        )
    }

    /** Makes the channel public again; its private keys stay for its history. */
    suspend fun publicizeConcordChannel(
        communityId: String,
        channelId: String,
    ) = changeChannel(communityId, channelId) { it.copy(definition = it.definition.copy(private = false, accessRole = null)) }

    /** Gives a private channel a new key; the old ones stay held for the messages sent under them. */
    suspend fun rotateConcordChannelKey(
        communityId: String,
        channelId: String,
    ) = updateConcordState(communityId) {
        val channel = it.channels[channelId] ?: throw IllegalArgumentException("No channel $channelId")
        check(channel.definition.private) { "A public channel's key comes from the community" }
        it.copy(
            channels = it.channels + (channelId to channel.copy(keyEpoch = channel.keyEpoch + 1)),
            privateKeys = it.privateKeys + (channelId to it.privateKeys[channelId].orEmpty() + newKey()),
        )
    }

    private suspend fun changeChannel(
        communityId: String,
        channelId: String,
        change: (ConcordChannel) -> ConcordChannel,
    ) = updateConcordState(communityId) {
        val channel = it.channels[channelId] ?: throw IllegalArgumentException("No channel $channelId")
        it.copy(channels = it.channels + (channelId to change(channel)))
    }

    /** Sends [note] with [tags] to the channel, sealed under its current key; the inner message. */
    suspend fun sendConcordChannelMessage(
        community: String,
        channel: String,
        note: String,
        tags: List<Array<String>> = emptyList(),
    ): Event = sendConcordChannelEvent(community, channel, EventTemplate<Event>(TimeUtils.now(), CHAT_KIND, tags.toTypedArray(), note))

    /** Sends [template] (a message, reaction or deletion) to the channel with its `h` tag, sealed under its current key; the inner event. */
    suspend fun sendConcordChannelEvent(
        community: String,
        channel: String,
        template: EventTemplate<*>,
    ): Event {
        val session = session(community)
        val key = session.keysOf(channel).last()
        val inner = account.sign(EventTemplate<Event>(template.createdAt, template.kind, arrayOf(arrayOf("h", channel)) + template.tags, template.content))
        check(concordClient.publishAndConfirm(ConcordChannelKeyring.seal(key, inner), session.relays())) { "No relay of the community took the message" }
        session.take(channel, inner, null)
        return inner
    }

    /** Sends the pictures of [imetas] (NIP-92 `imeta` tags) with [note] to the channel. */
    suspend fun sendConcordChannelImageMessage(
        community: String,
        channel: String,
        note: String,
        imetas: List<Array<String>>,
    ): Event = sendConcordChannelMessage(community, channel, note, imetas)

    /** Mints a new invite link to the community and publishes its bundle; the link. */
    suspend fun mintConcordInvite(communityId: String): String {
        val session = session(communityId)
        val entry = session.entry
        val signer = KeyPair()
        val token = RandomInstance.bytes(32)
        val bundle = ConcordInviteBundle(communityId = entry.id, root = entry.root, rootEpoch = entry.rootEpoch, controlPk = entry.controlPk, relays = entry.relays, name = currentConcordName(session, entry))
        val now = TimeUtils.now()
        check(concordClient.publishAndConfirm(ConcordActions.remintBundleAt(signer.privKey!!, token, bundle, now), session.relays())) { "No relay of the community took the invite" }
        val link = ParsedInviteLink(signer.pubKey.toHexKey(), ParsedInviteLink.Fragment(token.toHexKey(), entry.relays)).toLink()
        account.concordChannelList.putInvite(ConcordInviteListEntry(communityId, token.toHexKey(), signer.privKey!!.toHexKey(), link, now))
        return link
    }

    fun invitesFor(communityId: String): List<ConcordInviteListEntry> = account.concordChannelList.liveInvites.value.filter { it.communityId == communityId }

    /** Re-mints the bundle of the link [token] with the community's current name and relays. */
    suspend fun refreshConcordInvite(
        communityId: String,
        token: String,
    ): Boolean {
        val link = invitesFor(communityId).firstOrNull { it.token == token } ?: return false
        val session = session(communityId)
        val author = KeyPair(link.signerSk.hexToByteArray()).pubKey.toHexKey()
        val wraps = session.relays().flatMap { sweepConcordRelay(this, it, Filter(kinds = listOf(1059), authors = listOf(author))).orEmpty() }
        return refreshConcordInviteLink(link, mapOf(author to wraps), author, session.entry, this, maxOf(TimeUtils.now(), wraps.maxOfOrNull { it.createdAt + 1 } ?: 0), session.relays())
    }

    /** Ends the link [token]: a newer, revoked bundle, after which nobody can redeem it. */
    suspend fun revokeConcordInvite(
        communityId: String,
        token: String,
    ): ConcordRevokeResult {
        val link = invitesFor(communityId).firstOrNull { it.token == token } ?: return ConcordRevokeResult.NOT_FOUND
        val wrap = ConcordActions.revokeAt(link.signerSk.hexToByteArray(), token.hexToByteArray(), maxOf(TimeUtils.now(), link.createdAt + 1))
        if (!concordClient.publishAndConfirm(wrap, session(communityId).relays())) return ConcordRevokeResult.NOT_REACHABLE
        account.concordChannelList.removeInvite(token)
        return ConcordRevokeResult.REVOKED
    }

    /** Redeems [link]: reads its bundle from the link's relays and adds the community to the list. */
    suspend fun joinConcordViaInvite(link: String): ConcordInviteResult? {
        val parsed = ConcordActions.parseInviteLink(link) ?: return ConcordInviteResult.InvalidLink
        if (!redeeming.add(parsed.fragment.token)) return ConcordInviteResult.InProgress
        try {
            val relays = parsed.fragment.relays.mapNotNullTo(HashSet()) { RelayUrlNormalizer.normalizeOrNull(it) }
            val filter = Filter(kinds = listOf(1059), authors = listOf(parsed.linkSignerPubKey))
            val answers = relays.map { sweepConcordRelay(this, it, filter) }
            if (answers.all { it == null }) return ConcordInviteResult.NotReachable
            val wraps = answers.filterNotNull().flatten()
            return when (val status = ConcordActions.classifyInvite(wraps, parsed.linkSignerPubKey, parsed.fragment.token.hexToByteArray())) {
                is InviteBundleStatus.Live -> {
                    val bundle = status.invite
                    val known = account.concordChannelList.liveCommunities.value.firstOrNull { it.id == bundle.communityId }
                    if (known == null) {
                        val entry = ConcordCommunityListEntry(bundle.communityId, bundle.root, bundle.rootEpoch, bundle.controlPk, bundle.relays, bundle.name)
                        if (runCatching { account.concordChannelList.put(entry) }.isFailure) return ConcordInviteResult.NotSaved
                    }
                    account.concordSessions.sessionFor(bundle.communityId)
                    ConcordInviteResult.Joined(bundle.communityId)
                }
                InviteBundleStatus.Revoked -> ConcordInviteResult.Revoked
                InviteBundleStatus.Expired -> ConcordInviteResult.Expired
                InviteBundleStatus.Incompatible -> ConcordInviteResult.Incompatible
                InviteBundleStatus.Missing -> ConcordInviteResult.InvalidLink
            }
        } finally {
            redeeming.remove(parsed.fragment.token)
        }
    }

    /** The live pins of the channel, with their messages once held; null when the community is not in the list. */
    fun concordChannelPins(
        communityId: String,
        channelId: String,
    ): ConcordChannelPins? {
        val session = account.concordSessions.sessionFor(communityId) ?: return null
        val now = TimeUtils.now()
        val pins = session.pinHeads.value[channelId].orEmpty().filter { it.value == 0L || it.value > now }
        return ConcordChannelPins(pins.map { (id, until) -> ConcordPinnedMessage(id, until, account.cache.getNoteIfExists(id)) })
    }

    suspend fun unpinConcordRumor(
        communityId: String,
        channelId: String,
        rumorId: String,
    ) = updateConcordState(communityId) { it.copy(pins = it.pins + (channelId to it.pins[channelId].orEmpty() - rumorId)) }

    /** Starts the sessions of [entries], so their channels' last messages come in. */
    fun warmConcordChannelPreviews(entries: List<ConcordCommunityListEntry>) {
        entries.forEach { account.concordSessions.sessionFor(it.id) }
    }

    companion object {
        /** The inner kind of a channel message: a NIP-C7 chat message. */
        const val CHAT_KIND = 9
    }
}
