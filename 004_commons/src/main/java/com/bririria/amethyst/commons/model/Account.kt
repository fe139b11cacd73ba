/*
 * Binds one signer and one relay client to per-account state built over the shared LocalCache:
 * follow, mute, relay and group lists, DRSS, wallets and chat modules. Outgoing events take one
 * path: signed by the signer, stored in the cache, then published to the relay sets that the
 * RelayListFlow values hold at that moment. Incoming data goes the other way. start keeps a
 * subscription for the account's own events and reopens it whenever homeRelays changes, and
 * fetchOnce makes one-shot lookups; both feed the cache. Several members launch collectors in
 * scope during construction or on first use, so those collectors live as long as scope does.
 */
package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordn.newCordnRuntime
import com.bririria.amethyst.commons.model.preferences.AppFolder
import okio.Path.Companion.toOkioPath
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupListState
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip29RelayGroups.moderation.RelayGroupRequests
import com.bririria.quartz.nip51Lists.simpleGroupList.SimpleGroupListEvent
import com.bririria.quartz.nipC7Chats.ChatEvent
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.marmotGroups.EncryptionKeyCache
import com.bririria.amethyst.commons.model.marmotGroups.MarmotGroups
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.model.nip02FollowLists.Kind3FollowListState
import com.bririria.amethyst.commons.model.nip51Lists.MuteListState
import com.bririria.amethyst.commons.model.nip65RelayList.Nip65RelayListState
import com.bririria.amethyst.commons.model.nip65RelayList.RelayListFlow
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip01Core.metadata.UserMetadata
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishStream
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.tags.people.taggedUserIds
import com.bririria.quartz.nip02FollowList.ContactListEvent
import com.bririria.quartz.nip51Lists.muteList.MuteListEvent
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip56Reports.ReportEvent
import com.bririria.quartz.nip56Reports.ReportType
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.ExperimentalCoroutinesApi
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.DrssFolderFeedFlow
import com.bririria.quartz.nip01Core.core.Address
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import com.bririria.amethyst.commons.relayClient.event.noteFinderFilter
import com.bririria.amethyst.commons.relayClient.user.UserFinderAccount
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent

/**
 * The logged-in user: who they are ([signer], [pubKey]), what they follow and hide, which
 * relays they use, and how their events are signed and sent.
 */
class Account(
    val settings: AccountSettings,
    val signer: NostrSigner,
    val client: INostrClient,
    val scope: CoroutineScope,
    override val cache: LocalCache = LocalCache,
) : UserFinderAccount {
    /**
     * Read from the signer on every access; it is never stored in the account.
     */
    val pubKey: HexKey get() = signer.pubKey

    /**
     * Creates the cache entry for the account's own key when none exists yet.
     */
    fun userProfile(): User = cache.getOrCreateUser(pubKey)

    /** False for a read-only (npub) login. */
    fun isWriteable(): Boolean = signer.isWriteable()

    /** The Nostr Wallet Connect wallet this account pays with, if one is connected. */
    /** The account's Cordn groups; null for a login that cannot sign. */
    val cordnRuntime: CordnRuntime? by lazy {
        // A read-only login gets null, and no runtime is ever built for it.
        if (!isWriteable()) return@lazy null
        // Built and started only on first access, with its storage under AppFolder.dir().
        newCordnRuntime(pubKey, AppFolder.dir().toOkioPath(), client, signer, scope).also { it.start() }
    }

    /**
     * Holds null until something sets a connection.
     */
    val nwcConnection = MutableStateFlow<Nip47WalletConnect.Nip47URINorm?>(null)

    /** The chain backend (`AMETHYST_ONCHAIN_BACKEND`) whose wallet pays on-chain, if one is set. */
    val onchainBackend: com.bririria.quartz.nipBCOnchainZaps.chain.OnchainBackend? by lazy { com.bririria.quartz.nipBCOnchainZaps.chain.HttpOnchainBackend.fromSetting() }

    /** The account's Cashu wallet (NIP-60) at the `AMETHYST_CASHU_MINT` mint, holding the proofs of the account's newest token event (deleted ones are out of the cache). */
    val cashuWallet by lazy {
        // Built on first access. The wallet sends its events through sendAutomatic, and the
        // collector launched here restores it from the newest token event in the cache.
        com.bririria.amethyst.commons.model.nip60Cashu.CashuWalletState(com.bririria.amethyst.commons.model.nip60Cashu.CashuWalletState.mintFromSetting(), signer) { sendAutomatic(it) }.also { wallet ->
            val tokens = Filter(authors = listOf(pubKey), kinds = listOf(com.bririria.amethyst.commons.model.nip60Cashu.CashuWalletState.TOKEN_KIND), limit = 1)
            // Only the newest matching note is watched (limit 1). distinctUntilChanged skips
            // repeats of the same event, and runCatching keeps one failed restore from ending the
            // collector.
            scope.launch { cache.observeNotes(tokens).mapNotNull { it.firstOrNull()?.event }.distinctUntilChanged().collect { runCatching { wallet.restore(it) } } }
        }
    }

    /** The account's NIP-17 conversations. */
    val chatrooms by lazy { com.bririria.amethyst.commons.model.nip17Dm.AccountChatrooms(this) }

    val kind3FollowList = Kind3FollowListState(pubKey, cache, scope)

    /** The ciphers of encrypted media (Marmot group pictures) by URL. */
    val encryptionKeyCache = EncryptionKeyCache()

    /** The account's Marmot encrypted groups. */
    val marmotGroups by lazy { MarmotGroups(this) }

    val muteList = MuteListState(pubKey, cache, scope)

    /** The users, words and hashtags the account's mute list hides. */
    val hiddenUsers = AccountFlow(muteList.flow.map { LiveHiddenUsers.from(it) }.stateIn(scope, SharingStarted.Eagerly, LiveHiddenUsers.from(muteList.muteList)))

    /** The follow list whose games the chess lobby shows. */
    val liveChessFollowLists = settings.defaultChessFollowList

    /** Whose napplet manifests the Napplets screen lists: the follows and the account itself. */
    val liveNappletsFollowLists: StateFlow<Kind3FollowListState.Kind3Follows> =
        kind3FollowList.flow
            .map { Kind3FollowListState.Kind3Follows(it.authors + pubKey) }
            .stateIn(scope, SharingStarted.Lazily, Kind3FollowListState.Kind3Follows(kind3FollowList.flow.value.authors + pubKey))
    /** Sends signed events again to further relays. */
    val broadcaster = AccountBroadcaster(client)

    /** The account's DRSS folders, read/write lists, listen progress and shows, fed by the cache's bundles. */
    val drss =
        DrssState(signer, cache, scope).also { drss ->
            scope.launch { cache.live.newEventBundles.collect { drss.newNotes(it) } }
            // Both bundle streams are collected for as long as scope lives. The second collector
            // lets DRSS drop events the cache has deleted.
            scope.launch { cache.live.deletedEventBundles.collect { drss.deletedNotes(it) } }
        }

    /** The folder the DRSS river (the Listen screen) reads: the read list. */
    val drssRiverList: StateFlow<Address?> get() = drss.readList

    /** The river's authors as a feed filter, following the read list and the folders under it (no blocked or proxy relays yet). */
    @OptIn(ExperimentalCoroutinesApi::class)
    val liveDrssRiverPerRelay: StateFlow<IFeedTopNavFilter?> =
        drss.readList
            .flatMapLatest { root -> root?.let { DrssFolderFeedFlow(it, outboxRelays.flow, MutableStateFlow(emptySet()), MutableStateFlow(emptySet()), cache).flow() } ?: flowOf(null) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Declared before the four RelayListFlow members below, which read its outbox and inbox flows
     * while the account is being built.
     */
    val nip65RelayList = Nip65RelayListState(pubKey, cache, scope, settings.defaultRelays)

    /** Where the account publishes its events. */
    val outboxRelays = RelayListFlow(nip65RelayList.outboxFlow)

    /** Where the account reads its feeds. */
    val homeRelays = RelayListFlow(nip65RelayList.outboxFlow)

    /** Where others write to the account. */
    val notificationRelays = RelayListFlow(nip65RelayList.inboxFlow)

    /** Where the account looks up other users' profiles and relay lists. */
    val indexerRelayList = RelayListFlow(nip65RelayList.inboxFlow)

    /**
     * Answers from the follow list state, with no relay request.
     */
    fun isFollowing(user: User): Boolean = kind3FollowList.isFollowing(user.pubkeyHex)

    /**
     * Reads the current mute snapshot. hiddenUsers is shared eagerly with an initial value, so a
     * value exists from construction on.
     */
    fun isHidden(user: User): Boolean = hiddenUsers.flow.value.isUserHidden(user.pubkeyHex)

    /** The account's Concord communities (kept on this device), their sessions and jobs. */
    val concordChannelList by lazy { com.bririria.amethyst.commons.model.concord.ConcordChannelListState(pubKey) }
    /**
     * The sessions and the actions are built on first use, and each is handed this account.
     */
    val concordSessions by lazy { com.bririria.amethyst.commons.model.concord.ConcordCommunitySessions(this) }
    val concord by lazy { AccountConcordActions(this) }

    /** Signs [template] as this account. */
    suspend fun <T : Event> sign(template: EventTemplate<T>): T = signer.sign(template)

    /** Publishes a text note with [content]. */
    suspend fun sendNote(content: String): TextNoteEvent = sign(TextNoteEvent.build(content)).also { sendAutomatic(it) }

    /** Publishes [metadata] as the account's profile. */
    suspend fun sendUserMetadata(metadata: UserMetadata): MetadataEvent = sign(MetadataEvent.build(metadata)).also { sendMyPublicAndPrivateOutbox(it) }

    suspend fun follow(user: User) {
        // The follow list state returns the next list template, which includes the user's best
        // relay hint. It is signed and sent only to the outbox relays.
        sendMyPublicAndPrivateOutbox(sign(kind3FollowList.follow(user.pubkeyHex, user.bestRelayHint())))
    }

    suspend fun unfollow(user: User) {
        // When the state returns null, nothing is signed or sent.
        kind3FollowList.unfollow(user.pubkeyHex)?.let { sendMyPublicAndPrivateOutbox(sign(it)) }
    }

    /** Adds [pubKeyHex] to the account's mute list. */
    suspend fun hideUser(pubKeyHex: HexKey) {
        // Every call signs and publishes a whole new mute list event.
        sendMyPublicAndPrivateOutbox(sign(muteList.hide(pubKeyHex)))
    }

    /** Takes [pubKeyHex] off the account's mute list. */
    suspend fun showUser(pubKeyHex: HexKey) {
        // As in unfollow, a null template from the state means nothing is signed or sent.
        muteList.show(pubKeyHex)?.let { sendMyPublicAndPrivateOutbox(sign(it)) }
    }

    /** Reports [note] (and its author) as [type]. */
    suspend fun report(
        note: Note,
        type: ReportType,
        content: String = "",
    ) {
        // A note whose event is not loaded yet gets no report, and nothing signals this to the
        // caller.
        val event = note.event ?: return
        // sendAutomatic also reaches the inbox relays of the users the report tags.
        sendAutomatic(sign(ReportEvent.build(event, type, content)))
    }

    /** Reports the user [pubKeyHex] as [type]. */
    suspend fun report(
        pubKeyHex: HexKey,
        type: ReportType,
        content: String = "",
    ) {
        sendAutomatic(sign(ReportEvent.build(pubKeyHex, type, content)))
    }

    /** Keeps [event] in the cache and sends it to the account's outbox relays. */
    fun sendMyPublicAndPrivateOutbox(event: Event) {
        // The event goes into the cache first, with no relay attached. If outboxRelays is empty,
        // publish sends nothing and the event stays only in the cache.
        cache.justConsume(event, null, true)
        publish(event, outboxRelays.flow.value)
    }

    /** Keeps [event] in the cache and sends it to the outbox and to the inboxes of the users it tags. */
    fun sendAutomatic(event: Event) {
        cache.justConsume(event, null, true)
        // The two sets are joined, so a relay in both gets the event once. For example, outbox {A,
        // B} and inboxes {B, C} send to A, B and C.
        publish(event, outboxRelays.flow.value + inboxesOf(event))
    }

    /** The read relays of the users [event] tags, as far as the cache knows them. */
    fun inboxesOf(event: Event): Set<NormalizedRelayUrl> =
        event.tags.taggedUserIds().filter { it != pubKey }.flatMapTo(HashSet()) { cache.getUserIfExists(it)?.inboxRelays().orEmpty() }

    private fun publish(
        event: Event,
        relays: Set<NormalizedRelayUrl>,
    ) {
        // An empty set skips the client call, so callers need no check for an empty relay set.
        if (relays.isNotEmpty()) client.publish(event, relays)
    }

    /** The account's relay groups (NIP-29), its kind-10009 list. */
    val relayGroupList = RelayGroupListState(pubKey, cache, scope)

    /** Signs [template] and sends it to [relay] alone, keeping it in the cache as seen there. */
    suspend fun <T : Event> sendToRelay(
        template: EventTemplate<T>,
        relay: NormalizedRelayUrl,
    ): T =
        sign(template).also {
            // The event is cached as seen on this relay, then published to that relay alone.
            // Neither the outbox nor tagged users' inboxes receive it.
            cache.justConsume(it, relay, true)
            client.publish(it, setOf(relay))
        }

    /**
     * A changed groups list is signed and sent to the outbox relays, the same way as the follow
     * and mute lists.
     */
    private suspend fun saveRelayGroupList(template: EventTemplate<SimpleGroupListEvent>) = sendMyPublicAndPrivateOutbox(sign(template))

    /** Asks the group's relay to join it ([code] for a closed group); once it accepts, adds it to the groups list, else throws its reason. */
    suspend fun follow(
        channel: RelayGroupChannel,
        code: String? = null,
    ) {
        // The join request is signed once and then streamed only to the group's relay.
        val join = sign(RelayGroupRequests.join(channel.groupId.id, code))
        // check fails with the relay's message when the relay refuses. The groups list is saved
        // only after this step returns.
        client.publishStream(channel.groupId.relayUrl, flowOf(join)) { _, answer -> check(answer.accepted) { answer.message } }
        // A group already in the live list is not saved again, so a repeated join sends no second
        // list event.
        if (channel.groupId !in relayGroupList.liveRelayGroupIds.value) saveRelayGroupList(relayGroupList.add(channel.groupId))
    }

    /** Leaves the group and takes it off the groups list. */
    suspend fun unfollow(channel: RelayGroupChannel) {
        // The leave request goes to the group's relay first; then the list without the group goes
        // to the outbox.
        sendToRelay(RelayGroupRequests.leave(channel.groupId.id), channel.groupId.relayUrl)
        saveRelayGroupList(relayGroupList.remove(channel.groupId))
    }

    /** Creates a group on [relay] with a random id, and lists it. */
    suspend fun createRelayGroup(
        relay: NormalizedRelayUrl,
        name: String,
        closed: Boolean,
    ): GroupId {
        // Twelve random characters, lowercased, paired with the relay to make the group's
        // identity.
        val groupId = GroupId(RandomInstance.randomChars(12).lowercase(), relay)
        sendToRelay(RelayGroupRequests.createGroup(groupId.id, name, closed), relay)
        saveRelayGroupList(relayGroupList.add(groupId))
        return groupId
    }

    /** Starts a Buzz DM with [other] on [relay]: a closed two-person group flagged `dm`. */
    suspend fun createBuzzDm(
        relay: NormalizedRelayUrl,
        other: HexKey,
    ): GroupId {
        // Uses the same id scheme as createRelayGroup; [other] is passed into the creation
        // request.
        val groupId = GroupId(RandomInstance.randomChars(12).lowercase(), relay)
        sendToRelay(RelayGroupRequests.createDm(groupId.id, other), relay)
        saveRelayGroupList(relayGroupList.add(groupId))
        return groupId
    }

    /**
     * Built from the message and the group id, and sent only to the group's relay.
     */
    suspend fun sendRelayGroupMessage(
        channel: RelayGroupChannel,
        message: String,
    ) = sendToRelay(ChatEvent.build(message, channel.groupId.id), channel.groupId.relayUrl)

    suspend fun editRelayGroupMetadata(
        channel: RelayGroupChannel,
        name: String,
        about: String,
    ) = sendToRelay(RelayGroupRequests.editMetadata(channel.groupId.id, name, about), channel.groupId.relayUrl)

    suspend fun addRelayGroupMember(
        channel: RelayGroupChannel,
        member: HexKey,
    ) = sendToRelay(RelayGroupRequests.putUser(channel.groupId.id, member), channel.groupId.relayUrl)

    /** Registers the invite [code] of a closed group with its relay. */
    suspend fun createRelayGroupInvite(
        channel: RelayGroupChannel,
        code: String,
    ) = sendToRelay(RelayGroupRequests.createInvite(channel.groupId.id, code), channel.groupId.relayUrl)

    /** Lists the group on [newRelay] instead of its old relay, and joins it there. */
    suspend fun moveRelayGroup(
        channel: RelayGroupChannel,
        newRelay: NormalizedRelayUrl,
    ) {
        // The group keeps its id; only the relay changes.
        val moved = GroupId(channel.groupId.id, newRelay)
        // This join carries no invite code, and, unlike follow, no relay answer is awaited.
        sendToRelay(RelayGroupRequests.join(moved.id), newRelay)
        // Each entry equal to the old group id is swapped for moved, and moved is then appended
        // after the mapped entries.
        saveRelayGroupList(SimpleGroupListEvent.build(relayGroupList.liveRelayGroupIds.value.map { if (it == channel.groupId) moved else it }.plus(moved)))
    }

    /** A NIP-98 HTTP authorization (kind 27235) for [method] on [url], with the sha256 of [body]. */
    suspend fun createHTTPAuthorization(
        url: String,
        method: String,
        body: ByteArray?,
    ): Event =
        sign(
            eventTemplate<Event>(27235, "") {
                add(arrayOf("u", url))
                add(arrayOf("method", method))
                // The payload tag is added only for a non-empty body, so a null or zero-length
                // body signs just the u and method tags.
                if (body != null && body.isNotEmpty()) add(arrayOf("payload", sha256(body).toHexKey()))
            },
        )

    /** The subscription that brings the account's own profile, lists and notes into the cache. */
    val accountSubId: String = client.newSubId()

    /**
     * Non-null while start's collector runs. start checks it to avoid running twice, and stop
     * clears it.
     */
    private var accountJob: Job? = null

    /**
     * Keeps the account's own events (profile, follow list, mute list, relay list, Cashu tokens, notes) coming
     * from its relays into [cache], following the relay set as it changes, until [stop].
     */
    fun start() {
        // A second start while one is running does nothing.
        if (accountJob != null) return
        accountJob =
            scope.launch {
                // Every new relay set reissues the subscription under the same accountSubId.
                // collectLatest cancels any block still running for the previous set.
                homeRelays.flow.collectLatest { relays ->
                    val filters =
                        listOf(
                            Filter(
                                authors = listOf(pubKey),
                                kinds = listOf(MetadataEvent.KIND, ContactListEvent.KIND, MuteListEvent.KIND, AdvertisedRelayListEvent.KIND, BlossomServersEvent.KIND, SimpleGroupListEvent.KIND, 7375),
                            ),
                            Filter(authors = listOf(pubKey), kinds = listOf(TextNoteEvent.KIND), limit = 100),
                            // The user's calendar events, collections and RSVPs (NIP-52), for the Calendars screen and
                            // reminders, and the user's deletions of them and of Cashu token events, which relays may still serve beside them.
                            Filter(authors = listOf(pubKey), kinds = listOf(31922, 31923, 31924, 31925)),
                            Filter(authors = listOf(pubKey), kinds = listOf(5), tags = mapOf("k" to listOf("31922", "31923", "31924", "31925", "7375"))),
                            // The user's DRSS folders, lists, read/write preference, shows, listen progress and provenance.
                            Filter(authors = listOf(pubKey), kinds = listOf(10100, 30000, 30004, 30054, 30078, 30100, 30101, 30102, 30104, 30105, 31985)),
                        )
                    // Every relay gets the same five filters, and events reach the cache through
                    // consumer.
                    client.openReqSubscription(accountSubId, relays.associateWith { filters }, consumer)
                }
            }
    }

    fun stop() {
        // Cancels the collector and closes the subscription, which lets start run again
        // afterwards.
        accountJob?.cancel()
        accountJob = null
        client.close(accountSubId)
    }

    /** Asks the account's relays once for [note]'s event, unless the cache holds it. */
    fun loadIfMissing(note: Note) {
        // A note whose event is already cached starts no request.
        if (note.event != null) return
        fetchOnce(noteFinderFilter(note))
    }

    /** Asks the account's relays once for [user]'s profile and relay list, unless the cache holds them. */
    fun loadIfMissing(user: User) {
        // Only the metadata is checked. A cached profile without a cached relay list still skips
        // the fetch.
        if (user.latestMetadata != null) return
        fetchOnce(Filter(authors = listOf(user.pubkeyHex), kinds = listOf(MetadataEvent.KIND, AdvertisedRelayListEvent.KIND)))
    }

    /** One REQ for [filter] on the account's relays, closed once every relay has sent its stored events. */
    fun fetchOnce(filter: Filter) {
        // Home and indexer relays together; with none, no request is made.
        val relays = finderRelays()
        if (relays.isEmpty()) return
        val subId = client.newSubId()
        // Holds the relays that still owe an answer. A relay counts as answered on EOSE, on close,
        // or when it cannot connect.
        val waiting = HashSet(relays)
        val listener =
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    // isLive is ignored, so stored and live events are cached alike, each with the
                    // relay it came from.
                    cache.justConsume(event, relay, false)
                }

                override fun onEose(relay: NormalizedRelayUrl) = done(relay)

                override fun onClosed(
                    relay: NormalizedRelayUrl,
                    message: String,
                ) = done(relay)

                override fun onCannotConnect(
                    relay: NormalizedRelayUrl,
                    message: String,
                ) = done(relay)

                private fun done(relay: NormalizedRelayUrl) {
                    // The removal and the empty check run under one lock, so among concurrent
                    // replies only the last removal sees an empty set. A relay answering twice
                    // gets false from remove, so it cannot close the subscription again.
                    val finished = synchronized(waiting) { waiting.remove(relay) && waiting.isEmpty() }
                    if (finished) client.close(subId)
                }
            }
        // Opened after the waiting set and the listener exist, so even the earliest reply finds
        // them ready.
        client.openReqSubscription(subId, relays.associateWith { listOf(filter) }, listener)
    }

    /**
     * The union of home and indexer relays, read at the moment of the call.
     */
    override fun finderRelays(): Set<NormalizedRelayUrl> = homeRelays.flow.value + indexerRelayList.flow.value

    /** Whether the cache holds this account's repository announcement (kind 30617) with the identifier [dTag]. */
    fun hasCachedGitRepository(dTag: String): Boolean = cache.getAddressableNoteIfExists(Address(GitRepositoryEvent.KIND, pubKey, dTag))?.event != null

    /** Takes every event a subscription of this account brings into [cache]. */
    val consumer =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                // Only events are handled; every other callback keeps IRequestListener's default.
                cache.justConsume(event, relay, false)
            }
        }
}

/** A value of the account that changes over time. */
class AccountFlow<T>(
    val flow: StateFlow<T>,
)
