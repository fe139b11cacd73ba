package com.bririria.amethyst.commons.model.drss

import com.bririria.amethyst.commons.model.cache.EventCache
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.drss.eventList.DrssEventListEvent
import com.bririria.quartz.drss.feedList.DrssFeedListEvent
import com.bririria.quartz.drss.listFolder.DrssListFolderEvent
import com.bririria.quartz.drss.provenance.DrssProvenanceFolderEvent
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip51Lists.articleCurationSet.ArticleCurationSetEvent
import com.bririria.quartz.nip51Lists.bookmarkSet.BookmarkSetEvent
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import com.bririria.quartz.nip51Lists.muteList.tags.UserTag
import com.bririria.quartz.nip51Lists.starterPack.StarterPackEvent

/**
 * Traversal helpers over the DRSS entity graph held in an [EventCache].
 *
 * The folder structure is a *DAG*, not a tree: the same node can live under several parents.
 * So the traversal here walks FORWARD (parent → children) from roots with a de-dup visited-set,
 * and answers REVERSE questions ("which folders contain this node?") by scanning the given
 * folder events rather than chasing parent pointers that don't exist.
 *
 * Cycles are guarded by the visited-set plus a hard depth cap.
 */
object DrssTree {
    /**
     * Depth counts edges from the root at 0, so up to nine levels (0..8) are kept.
     */
    private const val MAX_DEPTH = 8

    /** The cached, replaceable [Event] for an address, or null if not in cache. */
    fun eventOf(
        address: Address,
        cache: EventCache = LocalCache,
    ): Event? =
        cache
            .getAddressableNoteIfExists(address)
            ?.event

    /**
     * Depth-first walk from [root]. Children are followed for [DrssListFolderEvent] and
     * [DrssProvenanceFolderEvent] nodes; every other node is a leaf.
     *
     * Returns the de-duplicated nodes reachable from [root] within [MAX_DEPTH], in DFS order,
     * root first.
     */
    fun walk(
        root: Address,
        cache: EventCache = LocalCache,
    ): List<DrssTreeEntry> {
        val out = mutableListOf<DrssTreeEntry>()
        val seen = LinkedHashSet<Address>()
        fun visit(
            address: Address,
            parent: Address?,
            depth: Int,
        ) {
            // The depth test runs first, so a node past the cap is never added to seen and can
            // still be kept if a shorter path reaches it later. A node first met on a deep path
            // keeps that depth, because DFS order decides which path wins.
            if (depth > MAX_DEPTH || !seen.add(address)) return
            out.add(DrssTreeEntry(address, parent, depth))
            // The entry is recorded before the cache lookup, so addresses missing from the cache
            // still show up as leaves.
            val event = eventOf(address, cache) ?: return
            val children =
                when (event) {
                    is DrssListFolderEvent -> event.children()
                    is DrssProvenanceFolderEvent -> event.children()
                    else -> emptyList()
                }
            for (child in children) {
                // Each child reference is rebuilt as an Address so it is de-duplicated and looked
                // up the same way as the root.
                visit(Address(child.kind, child.pubKeyHex, child.dTag), address, depth + 1)
            }
        }
        visit(root, null, 0)
        return out
    }

    /**
     * REVERSE lookup: which of [folders] list [child] as a child.
     */
    fun parentsOf(
        child: Address,
        folders: List<DrssListFolderEvent>,
    ): List<DrssListFolderEvent> {
        // Matching uses the string form, compared against each folder's child address ids.
        val target = child.toValue()
        return folders.filter { folder -> target in folder.childAddressIds() }
    }

    /**
     * Everything [root] ultimately represents, as author pubkeys. Walks the subtree and unions:
     *   • follow sets → public member keys
     *   • starter packs → their follow ids
     *   • feed lists → their feed keys
     */
    fun authorsUnder(
        root: Address,
        cache: EventCache = LocalCache,
    ): Set<String> {
        val out = LinkedHashSet<String>()
        // Each reachable node is read once. The LinkedHashSet drops keys repeated across sets and
        // keeps first-seen order. Follow-set members that are not UserTag are skipped.
        for (entry in walk(root, cache)) {
            when (val ev = eventOf(entry.address, cache)) {
                is FollowSetEvent -> ev.publicMembers().forEach { (it as? UserTag)?.pubKey?.let(out::add) }
                is StarterPackEvent -> out += ev.followIdSet()
                is DrssFeedListEvent -> out += ev.feedKeys()
                else -> {}
            }
        }
        return out
    }

    /** Best display title for a tree node, or null when it has none or it is blank. */
    fun titleOf(event: Event?): String? =
        when (event) {
            is DrssListFolderEvent -> event.title()
            is DrssFeedListEvent -> event.title()
            is DrssProvenanceFolderEvent -> event.title()
            is FollowSetEvent -> event.titleOrName()
            is StarterPackEvent -> event.title()
            is ArticleCurationSetEvent -> event.title()
            is BookmarkSetEvent -> event.titleOrName()
            is DrssEventListEvent -> event.title()
            else -> null
        }?.takeIf { it.isNotBlank() }
}
