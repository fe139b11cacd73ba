/*
 * Runs an account's Cordn groups across several coordinators. session() opens each coordinator
 * through scopes, checks that it answers serverInfo, stores its config and launches one job that
 * runs watchCoordinator, then maintainKeyPackages, then a CordnSyncLoop whose every run calls
 * sync. sync refreshes memberships, skipped invitations and each group, then publishRooms merges
 * the stores into groups.all and bumps the revision. Three pieces of state are shared: the open
 * map, guarded by synchronized; lock, which serializes session opening; and publishLock, which
 * serializes room publishing. Admin calls go through requireSession and then refreshRoom, while
 * forget, purge, adoptMigration and handOff stop or replace sessions.
 */
package com.bririria.amethyst.commons.model.cordn

import com.bririria.amethyst.commons.cordn.CordnCoordinatorDiscovery
import com.bririria.amethyst.commons.cordn.CordnMigration
import com.bririria.amethyst.commons.cordn.NostrCordnCoordinatorLinks
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.amethyst.commons.cordn.CordnStorageLayout
import com.bririria.amethyst.commons.cordn.FileCordnGroupStore
import com.bririria.amethyst.commons.cordn.FileCordnKeyPackageStore
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.util.deleteRecursivelyQuietly
import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.cordn.appMultiDevice.CordnMigrationSnapshot
import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CoordinatorHealth
import com.bririria.cordn.client.CordnBlobCipher
import com.bririria.cordn.client.CordnCoordinator
import com.bririria.cordn.client.CordnCoordinatorScopeFactory
import com.bririria.cordn.client.CordnCoordinatorStore
import com.bririria.cordn.client.CordnGroupException
import com.bririria.cordn.client.CordnGroupManager
import com.bririria.cordn.client.CordnKeyPackages
import com.bririria.cordn.client.CordnLocalState
import com.bririria.cordn.client.CordnRoomState
import com.bririria.cordn.client.CordnSession
import com.bririria.cordn.client.CordnSkippedInvitation
import com.bririria.cordn.client.CordnSyncLoop
import com.bririria.cordn.client.remove
import com.bririria.cordn.client.upsert
import com.bririria.quartz.cordn.appMultiDevice.CordnHandoffCode
import com.bririria.quartz.cordn.spec00Coordinator.CoordinatorServerInfo
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path

/**
 * An account's Cordn groups: one session per coordinator it uses (opened from [coordinatorStore]
 * at [start]), each kept in sync by a [CordnSyncLoop], and the rooms the screens show.
 */
class CordnRuntime(
    val accountPubKey: String,
    private val root: Path,
    private val coordinatorStore: CordnCoordinatorStore,
    private val scopes: CordnCoordinatorScopeFactory,
    private val cipher: CordnBlobCipher,
    private val scope: CoroutineScope,
    private val discovery: CordnCoordinatorDiscovery? = null,
    private val fileSystem: FileSystem = platformFileSystem,
) {
    /**
     * Everything forget must tear down for one coordinator: the session for group work, the raw
     * coordinator for scopeCall, and the job running its sync loop.
     */
    private class Open(
        val session: CordnSession,
        val coordinator: CordnCoordinator,
        val job: Job,
    )

    /**
     * Keyed by coordinator pubkey and always touched inside synchronized(open), because
     * sessionOrNull is not suspending and is called without holding lock.
     */
    private val open = HashMap<String, Open>()
    /**
     * Held for the whole of session(), so two callers asking for the same coordinator cannot open
     * it twice.
     */
    private val lock = Mutex()
    /**
     * Serializes publishRooms, whose read-modify-write of groups.all would otherwise lose rooms
     * when two coordinators' sync loops publish at once.
     */
    private val publishLock = Mutex()

    /**
     * Each update filters out the pubKey and then appends the config, so a coordinator appears
     * once and moves to the end after each change.
     */
    private val mutableCoordinators = MutableStateFlow<List<CoordinatorConfig>>(emptyList())
    val coordinators: StateFlow<List<CoordinatorConfig>> = mutableCoordinators

    /** The rooms of every coordinator; [revision] moves on each change of the list or a room's messages. */
    class Groups {
        internal val mutableAll = MutableStateFlow<List<CordnGroupChatroom>>(emptyList())
        val all: StateFlow<List<CordnGroupChatroom>> = mutableAll
        /**
         * Bumped even when the room list object stays the same, so observers also learn of state
         * and message changes inside rooms.
         */
        internal val mutableRevision = MutableStateFlow(0)
        val revision: StateFlow<Int> = mutableRevision
    }

    val groups = Groups()

    /**
     * Holds the entries of every coordinator; each sync replaces only its own coordinator's share.
     */
    private val mutableSkipped = MutableStateFlow<List<CordnSkippedInvitation>>(emptyList())

    /** Invitations this device could not join (their key package is not here). */
    val skippedInvitations: StateFlow<List<CordnSkippedInvitation>> = mutableSkipped

    /** Whether this device handed its groups to another one. */
    class HandOff {
        /**
         * Set true only by handOff's waiting job, and reset by cancelHandOff and adoptMigration;
         * while it is true, sync returns at once.
         */
        internal val mutableHandedOff = MutableStateFlow(false)
        val handedOff: StateFlow<Boolean> = mutableHandedOff
    }

    val handoff = HandOff()

    /**
     * Returns immediately, before any coordinator is open. A config whose session fails to open is
     * still listed in coordinators, so screens show it while health and requireSession treat it as
     * not connected.
     */
    fun start() {
        scope.launch {
            coordinatorStore.load().forEach { config ->
                runCatching { session(config) }.onFailure {
                    mutableCoordinators.value = mutableCoordinators.value.filterNot { it.pubKey == config.pubKey } + config
                }
            }
        }
    }

    /**
     * Builds new store objects over the coordinator's own directory on every call; nothing is
     * cached.
     */
    fun storesFor(coordinatorPubKey: String): CordnLocalState.Stores {
        val directory = CordnStorageLayout.directoryFor(root, accountPubKey, coordinatorPubKey)
        return CordnLocalState.Stores(FileCordnGroupStore(directory, cipher, fileSystem), FileCordnKeyPackageStore(directory, cipher, fileSystem))
    }

    fun sessionOrNull(coordinatorPubKey: String): CordnSession? = synchronized(open) { open[coordinatorPubKey]?.session }

    /**
     * All admin calls start here, so a coordinator that is not open fails with a
     * CordnGroupException before any work is done.
     */
    private fun requireSession(coordinatorPubKey: String) = sessionOrNull(coordinatorPubKey) ?: throw CordnGroupException("not connected to this coordinator")

    /**
     * Null when no session is open, for example after start failed to open that coordinator.
     */
    fun health(coordinatorPubKey: String): StateFlow<CoordinatorHealth.State>? = sessionOrNull(coordinatorPubKey)?.health?.state

    /** The session with [config]'s coordinator, opened (and the coordinator kept) on first use. */
    suspend fun session(config: CoordinatorConfig): CordnSession =
        lock.withLock {
            // Returns the open session, so a repeated call never makes a second connection.
            sessionOrNull(config.pubKey)?.let { return@withLock it }
            val opened = scopes.open(accountPubKey, config)
            val keyPackages = CordnKeyPackages(opened.coordinator, opened.keyPackageStore)
            val manager = CordnGroupManager(accountPubKey, opened.coordinator, opened.groupStore, keyPackages)
            val session = CordnSession(config, manager, keyPackages, CoordinatorHealth(), opened)
            try {
                // A coordinator that does not answer is closed and the error rethrown, before
                // anything is stored or launched.
                session.serverInfo()
            } catch (e: Exception) {
                opened.close()
                throw e
            }
            // The config is stored only after the coordinator has answered, so start will try it
            // again next time.
            coordinatorStore.upsert(config)
            // Each run of the loop calls sync for this session.
            val loop = CordnSyncLoop { sync(session) }
            val job =
                scope.launch {
                    launch { watchCoordinator(loop, config) }
                    // This call is sequential, so the loop starts only after maintainKeyPackages
                    // returns, while watchCoordinator runs beside it in a child coroutine.
                    maintainKeyPackages(session)
                    loop.run()
                }
            // Registered after the job is launched; forget cancels this job.
            synchronized(open) { open[config.pubKey] = Open(session, opened.coordinator, job) }
            mutableCoordinators.value = mutableCoordinators.value.filterNot { it.pubKey == config.pubKey } + config
            session
        }

    private suspend fun sync(session: CordnSession) {
        // After a hand-off this device stops pulling, so it does not fight the device that took
        // the groups over.
        if (handoff.handedOff.value) return
        val manager = session.manager
        val key = session.coordinatorPubKey
        manager.syncMemberships()
        // Drops this coordinator's earlier skipped entries and adds the manager's current ones,
        // leaving other coordinators' entries alone.
        mutableSkipped.value = mutableSkipped.value.filterNot { it.coordinator.pubKey == key } +
            manager.skipped.map { (ref, reason) -> CordnSkippedInvitation(session.config, ref, reason) }
        val stores = storesFor(key).groups
        val gids = stores.listGroups()
        // Failures are swallowed for each group, so one broken group does not stop the others from
        // syncing or being published.
        for (gid in gids) runCatching { manager.sync(gid) }
        publishRooms(key, gids)
        // Reached only when the memberships sync and the group listing did not throw, so a failed
        // run records no success.
        session.health.recordSuccess(com.bririria.quartz.utils.TimeUtils.now())
    }

    /** Brings the rooms of [coordinatorPubKey] in line with its stores. */
    private suspend fun publishRooms(
        coordinatorPubKey: String,
        gids: List<String>,
    ) {
        publishLock.withLock {
            val stores = storesFor(coordinatorPubKey).groups
            val manager = sessionOrNull(coordinatorPubKey)?.manager
            val current = groups.all.value
            // Drops rooms of this coordinator whose gid is gone and keeps every other
            // coordinator's rooms. For example, with [A/g1, A/g2, B/g3], coordinator A and gids
            // [g2, g4], kept is [A/g2, B/g3] and changed becomes true.
            val kept = current.filter { it.coordinatorPubKey != coordinatorPubKey || it.gid in gids }
            var changed = kept.size != current.size
            val rooms =
                kept +
                    gids.mapNotNull { gid ->
                        if (kept.any { it.coordinatorPubKey == coordinatorPubKey && it.gid == gid }) return@mapNotNull null
                        // A gid that the manager has no state for, or any gid when no session is
                        // open, gets no room yet.
                        val state = manager?.state(gid) ?: return@mapNotNull null
                        // A group with no saved room state starts with an empty draft and a zero
                        // read cursor.
                        val room = stores.loadRoomState(gid) ?: CordnRoomState()
                        changed = true
                        CordnGroupChatroom(gid, coordinatorPubKey, state, room.draft, room.lastReadCursor)
                    }
            for (room in rooms.filter { it.coordinatorPubKey == coordinatorPubKey }) {
                val messages = stores.loadMessages(room.gid)
                // The group state is pushed only when it differs from what the room shows.
                manager?.state(room.gid)?.let { if (it != room.state.value) { room.update(it); changed = true } }
                // Messages are compared by count: a room that shows 5 and has 5 stored keeps its
                // list, while 6 stored replaces it.
                if (messages.size != room.messages.value.size) {
                    room.setMessages(messages)
                    changed = true
                }
            }
            // The list and the revision are written only when something was added, dropped or
            // updated.
            if (changed) {
                groups.mutableAll.value = rooms
                groups.mutableRevision.value++
            }
        }
    }

    /**
     * Searches only rooms already published, so it returns null for a group that no sync has
     * published yet.
     */
    fun room(
        coordinatorPubKey: String,
        gid: String,
    ): CordnGroupChatroom? = groups.all.value.firstOrNull { it.coordinatorPubKey == coordinatorPubKey && it.gid == gid }

    /** Reloads [gid]'s room after a change this client made. */
    suspend fun refreshRoom(
        coordinatorPubKey: String,
        gid: String,
    ) = publishRooms(coordinatorPubKey, storesFor(coordinatorPubKey).groups.listGroups()).also { groups.mutableRevision.value++ }

    suspend fun serverInfo(coordinatorPubKey: String): CoordinatorServerInfo? = requireSession(coordinatorPubKey).serverInfo()

    suspend fun relabel(
        coordinatorPubKey: String,
        label: String,
    ) {
        val session = requireSession(coordinatorPubKey)
        // A blank label becomes null. The changed config is persisted and then replaces the old
        // one in place in the list.
        session.relabel(label.ifBlank { null })
        coordinatorStore.upsert(session.config)
        mutableCoordinators.value = mutableCoordinators.value.map { if (it.pubKey == coordinatorPubKey) session.config else it }
    }

    /** Stops using the coordinator; its groups stay on disk for when it is added again. */
    suspend fun forget(coordinatorPubKey: String) {
        // The entry is removed before the job is cancelled and the session closed, so
        // sessionOrNull already returns null while the teardown runs.
        val closing = synchronized(open) { open.remove(coordinatorPubKey) }
        closing?.job?.cancel()
        closing?.session?.close()
        coordinatorStore.remove(coordinatorPubKey)
        mutableCoordinators.value = mutableCoordinators.value.filterNot { it.pubKey == coordinatorPubKey }
        // Only the in-memory rooms are dropped; the coordinator's directory is left as it is.
        groups.mutableAll.value = groups.all.value.filterNot { it.coordinatorPubKey == coordinatorPubKey }
        groups.mutableRevision.value++
    }

    /** Asks the coordinator to drop everything it holds for this account, then forgets it and its local files. */
    suspend fun purge(coordinatorPubKey: String) {
        // The remote purge is asked only of an open coordinator. If it throws, purge stops, and
        // the coordinator is neither forgotten nor its files deleted.
        if (sessionOrNull(coordinatorPubKey) != null) scopeCall(coordinatorPubKey, CordnCoordinator.PURGE)
        forget(coordinatorPubKey)
        fileSystem.deleteRecursivelyQuietly(CordnStorageLayout.directoryFor(root, accountPubKey, coordinatorPubKey))
    }

    /**
     * Sends a raw method call through the open coordinator, with an empty JSON object when no
     * parameters are given.
     */
    private suspend fun scopeCall(
        coordinatorPubKey: String,
        method: String,
        params: JsonObject = JsonObject(emptyMap()),
    ) = (synchronized(open) { open[coordinatorPubKey]?.coordinator } ?: throw CordnGroupException("not connected to this coordinator")).call(method, params)

    /** The coordinators announced on [relays]. */
    suspend fun discover(relays: Set<NormalizedRelayUrl>): CordnCoordinatorDiscovery.Result =
        discovery?.discover(relays) ?: throw CordnGroupException("discovery needs a relay client")

    /** Who among [members] has a key package at the coordinator. */
    suspend fun coverage(
        coordinatorPubKey: String,
        members: Set<String>,
    ): CordnCoverage =
        try {
            // With members {a, b, c} and holders {a}, the result lists a as reachable and b and c
            // as not.
            val reachable = holders(coordinatorPubKey, members)
            CordnCoverage(coordinatorPubKey, reachable, members - reachable, true)
        } catch (e: Exception) {
            // Any failure, including an unopened coordinator, gives empty sets and a false last
            // argument, rather than throwing.
            CordnCoverage(coordinatorPubKey, emptySet(), emptySet(), false)
        }

    /** Everyone with a key package at the coordinator, or null when it does not answer. */
    suspend fun identitiesWithKeyPackages(coordinatorPubKey: String): Set<String>? = runCatching { holders(coordinatorPubKey, null) }.getOrNull()

    private suspend fun holders(
        coordinatorPubKey: String,
        members: Set<String>?,
    ): Set<String> {
        // With null members the pubKeys parameter is left out, which asks for every holder.
        val params = buildJsonObject { members?.let { put("pubKeys", JsonArray(it.map { m -> JsonPrimitive(m) })) } }
        // The reply must be a JSON array of string primitives; anything else throws, and coverage
        // and identitiesWithKeyPackages turn that into their fallbacks.
        return scopeCall(coordinatorPubKey, CordnCoordinator.KEY_PACKAGE_HOLDERS, params).jsonArray.map { it.jsonPrimitive.content }.toSet()
    }

    suspend fun createGroupAndInvite(
        target: CoordinatorConfig,
        metadata: CordnGroupMetadata,
        invitees: List<String>,
    ): CordnGroupCreation {
        val manager = session(target).manager
        // The group is created with no admins at first; they are set only after the invites, so
        // the admins can only be people who really joined.
        val state = manager.create(metadata.copy(admins = emptyList()))
        val failed = LinkedHashMap<String, String>()
        for (invitee in invitees) {
            try {
                manager.invite(state.gid, invitee)
            } catch (e: Exception) {
                // A failed invite is recorded with its message and does not stop the other
                // invites.
                failed[invitee] = e.message ?: e.toString()
            }
        }
        // Keeps this account and admins who were invited successfully. With admins [me, x, y],
        // invitees [x, z] and z failed, the admins become [me, x], and y is dropped because y was
        // never invited.
        val admins = metadata.admins.filter { it == accountPubKey || (it in invitees && it !in failed) }
        // When no admin survives the filter, the metadata keeps the empty admin list given at
        // creation.
        if (admins.isNotEmpty()) manager.updateMetadata(state.gid, metadata.copy(admins = admins))
        refreshRoom(target.pubKey, state.gid)
        return CordnGroupCreation(state.gid, failed)
    }

    suspend fun joinRequests(
        coordinatorPubKey: String,
        gid: String,
    ): List<JoinRequest> = requireSession(coordinatorPubKey).manager.joinRequests(gid)

    suspend fun acceptJoinRequest(
        coordinatorPubKey: String,
        request: JoinRequest,
    ) {
        // The room is refreshed after acceptance so the new member shows without waiting for the
        // next sync.
        requireSession(coordinatorPubKey).manager.acceptJoinRequest(request)
        refreshRoom(coordinatorPubKey, request.gid)
    }

    suspend fun declineJoinRequest(
        coordinatorPubKey: String,
        request: JoinRequest,
    ) = requireSession(coordinatorPubKey).manager.declineJoinRequest(request)

    suspend fun invite(
        coordinatorPubKey: String,
        gid: String,
        pubKey: String,
    ) {
        requireSession(coordinatorPubKey).manager.invite(gid, pubKey)
        refreshRoom(coordinatorPubKey, gid)
    }

    suspend fun removeMember(
        coordinatorPubKey: String,
        gid: String,
        pubKey: String,
    ) {
        requireSession(coordinatorPubKey).manager.removeMember(gid, pubKey)
        refreshRoom(coordinatorPubKey, gid)
    }

    suspend fun updateGroupMetadata(
        coordinatorPubKey: String,
        gid: String,
        metadata: CordnGroupMetadata,
    ) {
        requireSession(coordinatorPubKey).manager.updateMetadata(gid, metadata)
        refreshRoom(coordinatorPubKey, gid)
    }

    suspend fun updateGroupMetadata(
        coordinatorPubKey: String,
        gid: String,
        change: (CordnGroupMetadata) -> CordnGroupMetadata,
    ) {
        val manager = requireSession(coordinatorPubKey).manager
        // The change is applied to the metadata the manager holds now; an unknown gid throws
        // before anything is sent.
        val current = manager.state(gid) ?: throw CordnGroupException("unknown group")
        updateGroupMetadata(coordinatorPubKey, gid, change(current.metadata))
    }

    /** Sends a join request for [gid] through [coordinator] with a new key package. */
    suspend fun requestToJoin(
        coordinator: CoordinatorConfig,
        gid: String,
    ): Long = session(coordinator).requestToJoin(gid)

    suspend fun saveRoomState(
        coordinatorPubKey: String,
        gid: String,
    ) {
        // Does nothing for a room that is not published, so an early call saves nothing.
        val room = room(coordinatorPubKey, gid) ?: return
        storesFor(coordinatorPubKey).groups.saveRoomState(gid, CordnRoomState(room.draft.value, room.lastReadCursor.value))
    }

    suspend fun keyPackages(coordinatorPubKey: String): List<CordnKeyPackageRow> {
        val keyPackages = requireSession(coordinatorPubKey).keyPackages
        // Each row says whether this device holds the private part of that key package.
        return keyPackages.published().map { CordnKeyPackageRow(it.keyPackageRef, it.createdAt, it.lastResort, keyPackages.openable(it.keyPackageRef)) }
    }

    suspend fun publishKeyPackage(
        coordinatorPubKey: String,
        lastResort: Boolean = false,
    ) = requireSession(coordinatorPubKey).keyPackages.publishNew(lastResort)

    suspend fun publishLastResortKeyPackage(coordinatorPubKey: String) = publishKeyPackage(coordinatorPubKey, true)

    suspend fun withdrawKeyPackages(
        coordinatorPubKey: String,
        refs: List<String>,
    ) = requireSession(coordinatorPubKey).keyPackages.withdraw(refs)

    /** Replaces every published key package with a new one. */
    suspend fun rotateKeyPackages(coordinatorPubKey: String) {
        // Reads the published list first so the withdrawal covers exactly the packages that
        // existed before the new ones.
        val old = keyPackages(coordinatorPubKey)
        withdrawKeyPackages(coordinatorPubKey, old.map { it.keyPackageRef })
        // Publishes the larger of the old count and CordnKeyPackages.POOL: with 7 old and a
        // smaller POOL, 7 new ones.
        repeat(old.size.coerceAtLeast(CordnKeyPackages.POOL)) { publishKeyPackage(coordinatorPubKey) }
    }

    /** The groups and coordinators of this device, sealed with [passphrase]. */
    suspend fun exportArchive(passphrase: String): ByteArray = CordnArchive.seal(migrationSnapshot().encode(), passphrase)

    /** Replaces this device's groups with the archive's; a wrong passphrase throws. */
    suspend fun importArchive(
        bytes: ByteArray,
        passphrase: String,
    ) = adoptMigration(CordnMigrationSnapshot.decode(CordnArchive.open(bytes, passphrase)))

    /**
     * Uses the current coordinators list, which also holds configs that start could not open.
     */
    suspend fun migrationSnapshot(): CordnMigrationSnapshot =
        CordnMigrationSnapshot.of(accountPubKey, coordinators.value, exportArchiveState(coordinators.value))

    /** Writes [snapshot] in place of this device's groups and opens its coordinators. */
    suspend fun adoptMigration(snapshot: CordnMigrationSnapshot) {
        // A snapshot of another account is refused before anything local is touched.
        require(snapshot.accountPubKey == accountPubKey) { "this belongs to a different account" }
        // Iterates the list as it was read, since forget replaces the flow's value as it goes.
        coordinators.value.forEach { forget(it.pubKey) }
        // Deletes the whole account directory, coordinators.json included, before the snapshot's
        // state is written.
        fileSystem.deleteRecursivelyQuietly(CordnStorageLayout.accountDirectory(root, accountPubKey))
        CordnLocalState.write(snapshot.toLocalState(), ::storesFor)
        // Reset before the sessions open, so their sync loops are not stopped by an earlier
        // hand-off.
        handoff.mutableHandedOff.value = false
        // A coordinator that fails to open is skipped; its groups are still written to disk.
        snapshot.coordinatorConfigs().forEach { runCatching { session(it) } }
        // Publishes every snapshot coordinator; for one with no session, no new rooms are added.
        snapshot.coordinatorConfigs().forEach { publishRooms(it.pubKey, storesFor(it.pubKey).groups.listGroups()) }
    }

    /**
     * At most one wait for a taker runs at a time; a new handOff cancels the previous one.
     */
    private var waitingForTaker: Job? = null

    /**
     * Uploads this device's groups for another device; once that device says it took them, this one
     * stops syncing until [cancelHandOff].
     */
    suspend fun handOff(
        migration: CordnMigration,
        relays: Set<NormalizedRelayUrl>,
    ): CordnHandoffCode {
        // The snapshot is sent before the old wait is cancelled, so a failed send leaves any
        // earlier wait running.
        val code = migration.send(migrationSnapshot(), relays)
        waitingForTaker?.cancel()
        waitingForTaker =
            scope.launch {
                migration.awaitTaken(code)
                handoff.mutableHandedOff.value = true
            }
        return code
    }

    fun cancelHandOff() {
        waitingForTaker?.cancel()
        // Syncing resumes on the next run of each loop, because sync checks the flag each time.
        handoff.mutableHandedOff.value = false
    }
}

/** The account's runtime over its files in the app folder, reaching coordinators through the account's relay client. */
fun newCordnRuntime(
    accountPubKey: String,
    root: Path,
    client: INostrClient,
    signer: NostrSigner,
    scope: CoroutineScope,
): CordnRuntime {
    // The same cipher instance goes to the scope factory and to the runtime's own stores.
    val cipher = com.bririria.amethyst.commons.cordn.SecretEncryptionCordnBlobCipher()
    return CordnRuntime(
        accountPubKey,
        root,
        com.bririria.amethyst.commons.cordn.FileCordnCoordinatorStore(CordnStorageLayout.accountDirectory(root, accountPubKey) / "coordinators.json"),
        com.bririria.amethyst.commons.cordn.FileBackedCordnScopeFactory(root, cipher, NostrCordnCoordinatorLinks(client, signer)),
        cipher,
        scope,
        CordnCoordinatorDiscovery(client),
    )
}
