package com.bririria.amethyst.commons.model.drss

import com.bririria.amethyst.commons.drss.DrssListenRates
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.cache.filter
import com.bririria.quartz.drss.DrssListPicture
import com.bririria.quartz.drss.clips.DrssClip
import com.bririria.quartz.drss.eventList.DrssEventListEvent
import com.bririria.quartz.drss.eventList.tags.ListItemTag
import com.bririria.quartz.drss.listFolder.DrssListFolderEvent
import com.bririria.quartz.drss.listenProgress.DrssListenProgress
import com.bririria.quartz.drss.listenProgress.DrssListenProgressAppDataEvent
import com.bririria.quartz.drss.listenProgress.DrssListenProgressEvent
import com.bririria.quartz.drss.provenance.DrssProvenanceEvent
import com.bririria.quartz.drss.provenance.DrssProvenanceFolderEvent
import com.bririria.quartz.drss.readWriteLists.DrssReadWriteListsEvent
import com.bririria.quartz.drss.show.DrssShowEvent
import com.bririria.quartz.drss.show.status
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip31Alts.alt
import com.bririria.quartz.nip51Lists.articleCurationSet.ArticleCurationSetEvent
import com.bririria.quartz.nip51Lists.bookmarkList.tags.AddressBookmark
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import com.bririria.quartz.nip51Lists.muteList.tags.UserTag
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid

/**
 * The signed-in account's drss world, watched live.
 *
 * It sits on [LocalCache] like everything else and tracks the arrival and removal of
 * the user's drss events; each change bumps [version], and [folders] is recomputed
 * against the current cache.
 */
class DrssState(
    val signer: NostrSigner,
    val cache: LocalCache,
    val scope: CoroutineScope,
) {
    /**
     * Every "user's" query below filters by this key.
     */
    private val me = signer.pubKey

    // ── the preference ──────────────────────────────────────────────────────

    // The user's read/write list preference, watched live.
    val preferenceNote: AddressableNote =
        cache.getOrCreateAddressableNote(DrssReadWriteListsEvent.createAddress(me))

    val preference: StateFlow<DrssReadWriteListsEvent?> =
        preferenceNote.flow().metadata.stateFlow
            .map { it.note.event as? DrssReadWriteListsEvent }
            .onStart {
                // Seed with the current value.
                emit(preferenceNote.event as? DrssReadWriteListsEvent)
            }.flowOn(Dispatchers.IO)
            .stateIn(scope, SharingStarted.Eagerly, preferenceNote.event as? DrssReadWriteListsEvent)

    val readList: StateFlow<Address?> =
        preference
            .map { it?.readList()?.let { a -> a.toAddress() } }
            .stateIn(scope, SharingStarted.Eagerly, preference.value?.readList()?.toAddress())

    val writeList: StateFlow<Address?> =
        preference
            .map { it?.writeList()?.let { a -> a.toAddress() } }
            .stateIn(scope, SharingStarted.Eagerly, preference.value?.writeList()?.toAddress())

    // ── the folders ─────────────────────────────────────────────────────────

    // Bumped when any of the user's drss sets arrives/changes so [folders]
    // recomputes.
    private val versions = MutableStateFlow(0)
    val version: StateFlow<Int> = versions

    /**
     * A note with no event counts as long as its address was never deleted. A note whose event is
     * held stays even if a deletion was seen.
     */
    private fun existing(kind: Int) = cache.addressables.filter(kind, me).filter { !(it.event == null && cache.hasBeenDeleted(it.address)) }

    /**
     * Folders (30101) come before feed lists (30100).
     */
    val folderAndFeedListNotes: StateFlow<List<AddressableNote>> =
        versions
            .map { existing(30101) + existing(30100) }
            .onStart {
                // A correct first reading, not nothing, until the IO dispatcher emits.
                emit(existing(30101) + existing(30100))
            }.flowOn(Dispatchers.IO)
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    val folders: StateFlow<List<DrssListFolderEvent>> =
        folderAndFeedListNotes
            .transformLatest { notes ->
                val events = notes.mapNotNull { it.event as? DrssListFolderEvent }
                emit(events)
            }.onStart {
                // Seeds from the notes' current value, so the first reading is not empty.
                emit(folderAndFeedListNotes.value.mapNotNull { it.event as? DrssListFolderEvent })
            }.flowOn(Dispatchers.IO)
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Folders that no other folder lists as a child. */
    fun rootFolders(): List<DrssListFolderEvent> {
        val all = folders.value
        val held = all.flatMapTo(mutableSetOf()) { it.childAddressIds() }
        // A folder named as a child of any folder, itself included, is not a root.
        return all.filter { it.address().toValue() !in held }
    }

    /**
     * The sets of [kind] the user can write to, each with the folder holding it.
     *
     * Without a write list every such set of the user's counts, with no parent.
     */
    fun writableSets(kind: Int): List<DrssWritableSet> {
        // With no write list, notes that have no event yet are included too.
        val write = writeList.value ?: return existing(kind).map { DrssWritableSet(it, null) }
        return DrssTree
            .walk(write, cache)
            .filter { it.address.kind == kind && it.address.pubKeyHex == me }
            .map { entry ->
                DrssWritableSet(
                    cache.getOrCreateAddressableNote(entry.address),
                    entry.parent?.let(cache::getOrCreateAddressableNote),
                )
            }
    }

    private val trackedKinds = setOf(30101, 30100, 30104, 30000, 30004, 30102)

    // The user's own notes of [PINNED_KINDS], held here so the cache keeps them.
    private val pinned: MutableStateFlow<Set<AddressableNote>> =
        MutableStateFlow(
            PINNED_KINDS
                .flatMapTo(mutableSetOf()) { kind ->
                    existing(kind).filter { isPinned(it.address) }
                },
        )

    // Progress changes are counted apart from [versions].
    private val progressVersions = MutableStateFlow(0)
    val progressVersion: StateFlow<Int> = progressVersions

    // The listen rates (see [DrssListenRates]).
    val rates = DrssListenRates()

    // ── wiring ──────────────────────────────────────────────────────────────

    private fun hasItemInNoteList(newNotes: Set<Note>): Boolean =
        newNotes.any { note ->
            val event = note.event ?: return@any false
            if (event.pubKey != me) return@any false
            // A deletion counts when it targets an address of a tracked kind, even though the
            // deletion itself is of another kind.
            event.kind in trackedKinds || (event is DeletionRequestEvent && trackedKinds.any { event.deleteAddressesWithKind(it) })
        }

    // Of the app-specific-data kind, only listen-progress records are pinned.
    private fun isPinned(address: Address): Boolean =
        address.kind in PINNED_KINDS &&
            (address.kind != 30078 || address.dTag.startsWith("drss-listen-progress:"))

    /**
     * The set only ever grows. A deletion does not unpin, and a note already held is not added
     * twice.
     */
    private fun pin(newNotes: Set<Note>) {
        // Only the user's own addressable notes of the pinned kinds are held.
        val reordered = newNotes.filterIsInstance<AddressableNote>().filter { it.address.pubKeyHex == me && isPinned(it.address) }
        if (reordered.isNotEmpty()) pinned.update { it + reordered }
    }

    /**
     * Pinning comes before the version bumps, so readers woken by a bump already see the new note.
     */
    fun newNotes(newNotes: Set<Note>) {
        pin(newNotes)
        if (hasItemInNoteList(newNotes)) {
            versions.update { it + 1 }
        }
        if (
            newNotes.any { note ->
                val event = note.event
                event != null && event.pubKey == me && event is DrssListenProgress
            }
        ) {
            // Progress has its own counter, so a listen update does not recompute [folders].
            progressVersions.update { it + 1 }
        }
    }

    /**
     * The user's listen progress, newest first. A legacy record only counts for an
     * episode that has no record of the newer kind.
     */
    fun myProgress(): List<DrssListenProgress> {
        val all =
            pinned.value.mapNotNull { it.event as? DrssListenProgress }
        val current = all.filterIsInstance<DrssListenProgressAppDataEvent>()
        // A newer-kind record that names no episode stays in the list but replaces no legacy
        // record.
        val replaced = current.mapNotNull { it.episodeAddressId() }.toSet()
        val legacy =
            all.filter {
                it is DrssListenProgressEvent && it.episodeAddressId() !in replaced
            }
        // Records are sorted by createdAt, newest first.
        return (current + legacy).sortedByDescending { it.createdAt }
    }

    /** A deletion changes the world as much as an arrival does. */
    fun deletedNotes(deletedNotes: Set<Note>) {
        // Deletions do not touch [pinned] or [progressVersions].
        if (hasItemInNoteList(deletedNotes)) {
            versions.update { it + 1 }
        }
    }

    /** Where the user's place in [episode] is stored, as a note to observe and to write through. */
    fun progressNote(episode: Address): AddressableNote = cache.getOrCreateAddressableNote(DrssListenProgressAppDataEvent.createAddress(me, episode))

    /** The user's progress in [episode], preferring the newer kind over the legacy one. */
    fun progressOf(episode: Address): DrssListenProgress? =
        recordAt(DrssListenProgressAppDataEvent.createAddress(me, episode), episode)
            ?: recordAt(Address(30054, me, episode.dTag), episode)

    // A record found at an address counts only when it names [episode].
    private fun recordAt(
        address: Address,
        episode: Address,
    ): DrssListenProgress? {
        // The legacy address keeps only the episode's d-tag, so two episodes by different authors
        // that share a d-tag land on the same legacy record. The check on the named episode keeps
        // one episode's progress from showing up under the other.
        val record = cache.getAddressableNoteIfExists(address)?.event as? DrssListenProgress
        return record?.takeIf { it.episodeAddressId() == episode.toValue() }
    }

    /**
     * Keeps the user's place in [episode]: a listen-progress record at [positionSeconds] of
     * [durationSeconds], or, when [ended], its completion with one more play.
     */
    suspend fun saveProgress(
        episode: AddressableNote,
        positionSeconds: Long,
        durationSeconds: Long?,
        ended: Boolean,
        account: Account,
    ) {
        val note = progressNote(episode.address)
        val template =
            DrssListenProgressAppDataEvent.next(
                earlier = progressOf(episode.address),
                episode = ATag(episode.address, episode.relayHintUrl()),
                position = positionSeconds,
                durationInSeconds = durationSeconds,
                countsAPlay = ended,
                ended = ended,
                createdAt = nextCreatedAt(note.event),
            )
        signAndPublish(template, note, account)
    }

    // ── single-roundtrip actions ────────────────────────────────────────────
    //
    // Each one builds the template, signs it and hands the signed event to the
    // account to publish.
    // ── clips ───────────────────────────────────────────────────────────────

    /** Publishes a clip of [episode] between the two times, with [note] when it is not blank. */
    suspend fun saveClip(
        episode: AddressableNote,
        startMillis: Long,
        endMillis: Long,
        note: String?,
        account: Account,
    ) {
        val template =
            DrssClip.build(
                episode = ATag(episode.address, episode.relayHintUrl()),
                author = episode.address.pubKeyHex,
                startMillis = startMillis,
                endMillis = endMillis,
                quote = note?.takeIf { it.isNotBlank() },
            )
        publish(signer.sign(template), episode, account)
    }

    // ── stamps ──────────────────────────────────────────────────────────────

    // Always later than [earlier], so the replacement wins.
    private fun nextCreatedAt(earlier: com.bririria.quartz.nip01Core.core.Event?) = maxOf(TimeUtils.now(), (earlier?.createdAt ?: 0L) + 1)

    private fun publish(
        signed: com.bririria.quartz.nip01Core.core.Event,
        earlier: Note?,
        account: Account,
    ) {
        account.sendMyPublicAndPrivateOutbox(signed)

        // Relays the earlier version was seen on, outside the outbox, get the new
        // version too.
        val heardOn = (earlier ?: preferenceNote).relays.toSet() - account.outboxRelays.flow.value
        account.broadcaster.republishEventsTo(listOf(signed), heardOn)
    }

    private suspend fun <T : com.bririria.quartz.nip01Core.core.Event> signAndPublish(
        template: EventTemplate<T>,
        earlier: Note?,
        account: Account,
    ): T {
        // The signed event is returned so callers can read its address.
        val signed = signer.sign(template)
        publish(signed, earlier, account)
        return signed
    }

    private fun folderEvent(address: Address): DrssListFolderEvent? =
        cache.getAddressableNoteIfExists(address)?.event as? DrssListFolderEvent

    // ── the preference ──────────────────────────────────────────────────────

    suspend fun setReadWriteLists(
        read: Address,
        write: Address,
        account: Account,
    ) {
        // nextCreatedAt gives max(now, previous + 1). With the clock at 990 and a stored
        // preference at 1000, the new one is stamped 1001, so it still replaces the old one on
        // relays that keep the newest.
        val template =
            DrssReadWriteListsEvent.build(
                read = ATag(read, null),
                write = ATag(write, null),
                createdAt = nextCreatedAt(preferenceNote.event),
            )
        signAndPublish(template, preferenceNote, account)
    }

    // ── folders ─────────────────────────────────────────────────────────────

    /**
     * No-op if [child] is already in the folder.
     *
     * Returns false when [folder] is not a known folder.
     */
    suspend fun addToFolder(
        folder: Address,
        child: Address,
        account: Account,
    ): Boolean {
        val folderNote = cache.getOrCreateAddressableNote(folder)
        // A note with no folder event yet is treated as unknown.
        val current = folderNote.event as? DrssListFolderEvent ?: return false
        // Already present returns true without publishing, so callers such as move go on as if it
        // had been added.
        if (child.toValue() in current.childAddressIds()) return true
        val updated = DrssListFolderEvent.addChild(current, child = ATag(child, null), createdAt = nextCreatedAt(current))
        signAndPublish(updated, folderNote, account)
        return true
    }

    /** Removing the last entry deletes the node instead. */
    suspend fun removeFromFolder(
        folder: Address,
        child: Address,
        account: Account,
        folderParent: Address? = null,
    ) {
        val folderNote = cache.getOrCreateAddressableNote(folder)
        val current = folderNote.event as? DrssListFolderEvent ?: return
        if (child.toValue() !in current.childAddressIds()) return
        // A folder is not published empty. Taking out its only child deletes the whole folder, and
        // unlinks it from [folderParent] when that is given.
        if (current.children().size == 1) {
            deleteList(folder, folderParent, account)
            return
        }
        val updated = DrssListFolderEvent.removeChild(current, child, createdAt = nextCreatedAt(current))
        signAndPublish(updated, folderNote, account)
    }

    /** Adds [child] to [to] and, once that worked, removes it from [from]. */
    suspend fun move(
        child: Address,
        from: Address,
        to: Address,
        account: Account,
        fromParent: Address? = null,
    ) {
        // Adding comes first. If that fails, the child is left where it was, never in neither
        // folder. If it is already in [to], addToFolder still returns true and the move goes on to
        // the removal.
        if (from == to || child == to) return
        if (!addToFolder(to, child, account)) return
        removeFromFolder(from, child, account, fromParent)
    }

    /** Files [child] under [parent]: moved out of the folder [parentOf] gives for it, or added when it has none. */
    suspend fun setParent(
        child: Address,
        parent: Address,
        account: Account,
        parentOf: (Address) -> Address?,
    ) {
        val from = parentOf(child) ?: run {
            addToFolder(parent, child, account)
            return
        }
        move(child, from, parent, account, fromParent = parentOf(from))
    }

    /** Combine [source] into [into] and delete [source]: re-home every child, then delete the node. */
    suspend fun merge(
        source: Address,
        into: Address,
        account: Account,
        sourceParent: Address? = null,
    ) {
        if (source == into) return
        // When either folder is unknown, nothing is published or deleted.
        val from = folderEvent(source) ?: return
        val targetNote = cache.getOrCreateAddressableNote(into)
        val target = targetNote.event as? DrssListFolderEvent ?: return
        // Children that are [into] itself are skipped, so the target never lists itself. Children
        // it already holds are not added twice.
        val moved = from.children().filter { it.toAddress() != into }
        if (moved.isNotEmpty()) {
            val merged =
                target.update(createdAt = nextCreatedAt(target)) {
                    moved.forEach { child -> addUniqueValueIfNew(child.toATagArray()) }
                }
            signAndPublish(merged, targetNote, account)
        }
        // Every child is at [into] before the source goes; deleting second means a failed
        // merge leaves a folder in the way, never content on the floor.
        deleteList(source, sourceParent, account)
    }

    suspend fun retitle(
        folder: Address,
        title: String,
        account: Account,
    ) {
        val folderNote = cache.getOrCreateAddressableNote(folder)
        val current = folderNote.event as? DrssListFolderEvent ?: return
        val updated = DrssListFolderEvent.retitle(current, title, createdAt = nextCreatedAt(current))
        signAndPublish(updated, folderNote, account)
    }

    /** Creates a folder holding [firstChild] and files it under [parent] when one is given. */
    suspend fun createFolder(
        title: String,
        firstChild: Address,
        parent: Address?,
        account: Account,
    ): Address {
        // A random d-tag gives every new folder a fresh address, so it never replaces an existing
        // one.
        val dTag = Uuid.random().toString()
        val template =
            DrssListFolderEvent.build(
                dTag = dTag,
                title = title,
                children = listOf(ATag(firstChild, null)),
            )
        // No earlier note exists, so republishing uses the preference note's relays.
        val folder = signAndPublish(template, null, account)
        if (parent != null) {
            // When [parent] is not a known folder, addToFolder returns false and the new folder
            // stays unfiled.
            addToFolder(parent, folder.address(), account)
        }
        return folder.address()
    }

    /**
     * Deletes the user's list at [address], first unlinking it from [parent] when that
     * folder keeps other children.
     */
    suspend fun deleteList(
        address: Address,
        parent: Address?,
        account: Account,
    ) {
        val note = cache.getAddressableNoteIfExists(address) ?: return
        val event = note.event ?: return
        // Only the user's own lists are deleted. An unknown event or someone else's event returns
        // quietly.
        if (event.pubKey != me) return

        if (parent != null) {
            val parentEvent = folderEvent(parent)
            if (parentEvent != null && address.toValue() in parentEvent.childAddressIds()) {
                val parentNote = cache.getOrCreateAddressableNote(parent)
                // A parent whose only child is this list keeps its link, because removing that
                // child would leave it empty. The link then points at a deleted list.
                if (parentEvent.children().size > 1) {
                    // The parent is unlinked before the delete request, so a failure here leaves
                    // the list alive rather than a dangling link.
                    signAndPublish(
                        DrssListFolderEvent.removeChild(parentEvent, address, nextCreatedAt(parentEvent)),
                        parentNote,
                        account,
                    )
                }
            }
        }

        publish(signer.sign(DeletionRequestEvent.build(listOf(event))), note, account)

        // Feed filters that still point at the deleted list are reset.
        account.settings.resetFeedFiltersPointingTo(address)
    }

    // ── follow sets ─────────────────────────────────────────────────────────

    /**
     * Follow [user] from [set] (addUser).
     *
     * No-op when they're already in it.
     */
    suspend fun followInto(
        set: Address,
        user: User,
        account: Account,
    ) {
        val folder = cache.getOrCreateAddressableNote(set)
        val current = folder.event as? FollowSetEvent ?: return
        // Only public members are checked. A user held only privately is added publicly.
        if (current.publicMembers().any { it is UserTag && it.pubKey == user.pubkeyHex }) return
        val next =
            FollowSetEvent.addUser(
                current = current,
                pubKeyHex = user.pubkeyHex,
                relayHint = user.bestRelayHint(),
                isPrivate = false,
                signer = signer,
                createdAt = nextCreatedAt(current),
            )
        // addUser signs with [signer] itself, so its result goes straight to publish.
        publish(next, folder, account)
    }

    /** Unfollow [user] from [set] (removeUser). */
    suspend fun unfollowFrom(
        set: Address,
        user: User,
        account: Account,
    ) {
        val folder = cache.getOrCreateAddressableNote(set)
        val current = folder.event as? FollowSetEvent ?: return
        // The set is republished even when [user] was not in it.
        val next =
            FollowSetEvent.removeUser(
                current = current,
                pubKeyHex = user.pubkeyHex,
                isPrivate = false,
                signer = signer,
                createdAt = nextCreatedAt(current),
            )
        publish(next, folder, account)
    }

    /**
     * Create a new 30000 with the given title and members, then add it to the user's
     * write folder.
     */
    suspend fun newFollowSet(
        title: String,
        members: List<UserTag>,
        account: Account,
    ): Address {
        val template =
            FollowSetEvent.build(
                title,
                members,
                signer = signer,
            )
        val event = signer.sign(template)
        // The set is published before it is filed, so a missing write list still leaves it
        // existing.
        publish(event, null, account)
        val writeAddress = writeList.value
        if (writeAddress != null) {
            addToFolder(writeAddress, event.address(), account)
        }
        return event.address()
    }

    /** Files [list] under the write list; false when there is none. */
    suspend fun followList(
        list: Address,
        account: Account,
    ): Boolean {
        // With no write list, nothing is published.
        val writeAddress = writeList.value ?: return false
        return addToFolder(writeAddress, list, account)
    }

    // ── curation sets ───────────────────────────────────────────────────────

    /** Whether [article] is already in [set]. */
    fun holds(
        set: Address,
        article: Address,
    ): Boolean {
        val curation = cache.getAddressableNoteIfExists(set)?.event as? ArticleCurationSetEvent
        // Only public items are considered.
        return curation?.publicItemAddressIds()?.contains(article.toValue()) == true
    }

    suspend fun toggleSaved(
        set: Address,
        article: Address,
        account: Account,
    ) {
        val holder = cache.getOrCreateAddressableNote(set)
        val current = holder.event as? ArticleCurationSetEvent ?: return
        val entry = AddressBookmark(article, relayHint = null)
        val updated =
            if (holds(set, article)) {
                // Entries are added and removed as public, with no relay hint.
                ArticleCurationSetEvent.remove(current, entry, false, signer, nextCreatedAt(current))
            } else {
                ArticleCurationSetEvent.add(current, entry, false, signer, nextCreatedAt(current))
            }
        publish(updated, holder, account)
    }

    /** A new curation set holding [article], filed under the write list when there is one. */
    suspend fun newCollection(
        title: String,
        article: Address,
        account: Account,
    ): Address {
        val event =
            ArticleCurationSetEvent.create(
                title,
                items = listOf(AddressBookmark(article, relayHint = null)),
                signer = signer,
            )
        publish(event, null, account)
        val writeAddress = writeList.value
        if (writeAddress != null) {
            addToFolder(writeAddress, event.address(), account)
        }
        return event.address()
    }

    // ── event lists ─────────────────────────────────────────────────────────

    /** The first of the user's folders that holds [address], or null. */
    fun parentFolderOf(address: Address): AddressableNote? =
        DrssTree.parentsOf(address, folders.value).firstOrNull()?.let { cache.getOrCreateAddressableNote(it.address()) }

    /** The account's event lists. */
    fun eventLists(): List<AddressableNote> = existing(30102).filter { it.event is DrssEventListEvent }

    fun eventListHolds(
        list: AddressableNote,
        eventId: String,
    ): Boolean = (list.event as? DrssEventListEvent)?.itemIds()?.contains(eventId) == true

    /**
     * Adds [item] to [list], or removes it when it is already there. The last item is
     * never removed; false when nothing was published.
     */
    suspend fun toggleInEventList(
        list: AddressableNote,
        item: Note,
        account: Account,
    ): Boolean {
        val current = list.event as? DrssEventListEvent ?: return false
        // An addressable note with no event has no fixed id to list, so nothing is done. A plain
        // note falls back to its own id.
        val eventId = item.event?.id ?: if (item is AddressableNote) return false else item.idHex
        val updated =
            if (eventListHolds(list, eventId)) {
                // The list is never left empty. Asking to remove its last item publishes nothing.
                if (current.items().size <= 1) return false
                DrssEventListEvent.removeItem(current, eventId, nextCreatedAt(current))
            } else {
                DrssEventListEvent.addItem(
                    current,
                    ListItemTag(eventId, item.relayHintUrl(), TimeUtils.now()),
                    nextCreatedAt(current),
                )
            }
        signAndPublish(updated, list, account)
        return true
    }

    // ── shows ───────────────────────────────────────────────────────────────
    /** Feed lists (30100) and event lists (30102) carry no picture. */
    fun canHavePicture(kind: Int): Boolean = kind != 30100 && kind != 30102

    suspend fun setPicture(
        address: Address,
        image: String,
        account: Account,
    ) {
        val note = cache.getAddressableNoteIfExists(address) ?: return
        val event = note.event ?: return
        // Only the user's own lists, and only kinds that can carry a picture.
        if (event.pubKey != me || !canHavePicture(event.kind)) return
        signAndPublish(DrssListPicture.set(event, image, null, nextCreatedAt(event)), note, account)
    }

    // ── provenance ──────────────────────────────────────────────────────────
    //
    // One record per feed, saying where it was found. Each record is filed under the
    // vault root, and the vault folders are created on first use.
    suspend fun recordProvenance(
        feed: User,
        source: String,
        note: String?,
        foundThrough: Address?,
        account: Account,
    ) {
        // The d-tag is the feed's pubkey, so each feed has one record and a new one replaces it.
        val existing =
            cache.getAddressableNoteIfExists(
                Address(31985, me, feed.pubkeyHex),
            )

        val event =
            DrssProvenanceEvent.build(
                PTag(feed.pubkeyHex, feed.bestRelayHint()),
                source,
                SOURCE_TYPE_WEB,
                note,
                foundThrough?.let { ATag(it, null) },
                nextCreatedAt(existing?.event),
            )
        // The previous record, when known, is passed so its relays get the replacement.
        val signed = signAndPublish(event, existing, account)

        // Linked into the tree, or it is not part of the vault:
        val rootAddress = Address(30104, me, VAULT_ROOT)
        val rootNote = cache.getOrCreateAddressableNote(rootAddress)
        val root = rootNote.event as? DrssProvenanceFolderEvent
        if (root != null) {
            // The record is already linked; a rewrite needs no new root.
            if (signed.address().toValue() in root.childAddressIds()) return
            signAndPublish(
                DrssProvenanceFolderEvent.addChild(
                    root,
                    ATag(signed.address(), null),
                    nextCreatedAt(root),
                ),
                rootNote,
                account,
            )
            return
        }

        // No root yet: create it with this record as its first child.
        signAndPublish(
            DrssProvenanceFolderEvent.build(
                dTag = VAULT_ROOT,
                title = VAULT_ROOT_TITLE,
                children = listOf(ATag(signed.address(), null)),
            ),
            null,
            account,
        )

        // The vault folder holds the root; it is created only once.
        val vaultAddress = Address(30101, me, VAULT)
        // When only the root was missing, a vault folder that already exists still points at the
        // root's address and is left alone.
        val vaultNote = cache.getAddressableNoteIfExists(vaultAddress)
        if (vaultNote?.event != null) return

        signAndPublish(
            DrssListFolderEvent.build(
                dTag = VAULT,
                title = VAULT_TITLE,
                children = listOf(ATag(rootAddress, null)),
            ),
            null,
            account,
        )
    }

    suspend fun updateShow(
        show: DrssShowEvent,
        settings: String,
        name: String,
        status: String,
        account: Account,
    ) {
        // Another creator's show is not ours to fix:
        if (show.pubKey != me) return

        val note = cache.getOrCreateAddressableNote(show.address())
        val updated =
            show.update(createdAt = nextCreatedAt(show)) {
                status(status)
                alt("Podcast show: $name")
            }

        // The template is rebuilt so that [settings] becomes the content, while keeping the new
        // stamp, kind and tags.
        signAndPublish(
            EventTemplate<DrssShowEvent>(updated.createdAt, updated.kind, updated.tags, settings),
            note,
            account,
        )
    }

    companion object {
        // Kinds of the user's own events kept in [pinned].
        private val PINNED_KINDS =
            setOf(
                30078,
                30054,
                30004,
                30104,
                31985,
                30102,
            )

        const val SHOW_RETIRED = "retired"
        const val SOURCE_TYPE_WEB = "web"
        const val VAULT = "vault-provenance"
        const val VAULT_TITLE = "provenance"
        const val VAULT_ROOT = "vault-provenance/_root"
        const val VAULT_ROOT_TITLE = "Root"
    }
}
