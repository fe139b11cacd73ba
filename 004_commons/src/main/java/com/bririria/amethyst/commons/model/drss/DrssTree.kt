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
 * Resolves the recursive DRSS folder shape over an [EventCache] (by default [LocalCache]).
 *
 * Recursion is capped at [MAX_DEPTH], and each address is visited at most once, so
 * cyclic or broken folder edges cannot make the walk spin forever.
 */
object DrssTree {
    /** Hard recursion ceiling for [walk]. */
    private const val MAX_DEPTH = 8

    /** Resolve a coordinate to its cached event, or null when the cache hasn't seen it yet. */
    fun eventOf(
        address: Address,
        cache: EventCache = LocalCache,
    ): Event? = cache.getAddressableNoteIfExists(address)?.event

    /**
     * Pre-order DFS over [root]'s children, dedupe by address (the diamond case).
     * Returned [DrssTreeEntry]s carry the recorded parent and depth.
     */
    fun walk(
        root: Address,
        cache: EventCache = LocalCache,
    ): List<DrssTreeEntry> {
        val out = mutableListOf<DrssTreeEntry>()
        val seen = mutableSetOf<Address>()

        fun visit(
            addr: Address,
            parent: Address?,
            depth: Int,
        ) {
            // The depth test runs first, so an address cut off by depth is never marked seen.
            // Depths 0 through 8 are kept, nine levels in all. The first path to reach an address
            // fixes its parent and depth. Later paths to it are dropped.
            if (depth > MAX_DEPTH || !seen.add(addr)) return
            // The entry is recorded before the cache lookup, so uncached or non-folder addresses
            // still show up as leaves.
            out += DrssTreeEntry(addr, parent, depth)
            val children =
                when (val ev = eventOf(addr, cache)) {
                    is DrssListFolderEvent -> ev.children()
                    is DrssProvenanceFolderEvent -> ev.children()
                    else -> return
                }
            // Children are visited in list order, one level deeper, each with this folder as its
            // parent.
            for (child in children) visit(Address(child.kind, child.pubKeyHex, child.dTag), addr, depth + 1)
        }

        visit(root, parent = null, depth = 0)
        return out
    }

    /**
     * The folders that directly contain [child]. Membership is read from each
     * folder's own children list.
     */
    fun parentsOf(
        child: Address,
        folders: List<DrssListFolderEvent>,
    ): List<DrssListFolderEvent> {
        // Membership is matched on the string form from toValue, the same form childAddressIds
        // holds.
        val key = child.toValue()
        return folders.filter { key in it.childAddressIds() }
    }

    /**
     * Union of every author key the walk reaches: the user members of follow sets,
     * the follows of starter packs and the feed keys of feed lists.
     */
    fun authorsUnder(
        root: Address,
        cache: EventCache = LocalCache,
    ): Set<String> {
        // The set merges keys that several lists share. The root itself is included, so a root
        // follow set counts too.
        val out = mutableSetOf<String>()
        for (entry in walk(root, cache)) {
            // Entries whose event is not cached add nothing.
            when (val ev = eventOf(entry.address, cache)) {
                is FollowSetEvent -> out += ev.publicMembers().filterIsInstance<UserTag>().map { it.pubKey }
                is StarterPackEvent -> out += ev.followIdSet()
                is DrssFeedListEvent -> out += ev.feedKeys()
                else -> Unit
            }
        }
        return out
    }

    /**
     * The human title of [event]. Returns null when [event] is null, is of an
     * unsupported kind, or carries no non-blank title.
     */
    fun titleOf(event: Event?): String? {
        val t =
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
            }
        // A title of only whitespace counts as missing, so "  " gives null.
        return t?.takeIf { it.isNotBlank() }
    }
}
