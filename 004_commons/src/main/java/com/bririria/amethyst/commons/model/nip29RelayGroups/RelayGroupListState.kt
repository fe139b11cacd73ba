/*
 * Exposes the account's groups list from the event cache as a live, ordered set of group ids, and
 * builds the next versions of that list. The note is fetched or created once, at construction. The
 * flow turns each cached change of that note into its groups, keeping the list's order and
 * dropping repeats. The flow starts eagerly from the event cached at construction, so it has a
 * value before the first change arrives. add and remove read the cached event at call time, not
 * the flow's value.
 */
package com.bririria.amethyst.commons.model.nip29RelayGroups

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.EventCache
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip51Lists.simpleGroupList.SimpleGroupListEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The account's relay groups (kind 10009), watched live from the cache. */
class RelayGroupListState(
    pubKey: HexKey,
    cache: EventCache,
    scope: CoroutineScope,
) {
    /**
     * Created if absent, so there is a note to watch before any list event has arrived.
     */
    val listNote: AddressableNote = cache.getOrCreateAddressableNote(SimpleGroupListEvent.createAddress(pubKey))

    /**
     * Null while no event is cached, or when the cached event is of another type.
     */
    val list: SimpleGroupListEvent? get() = listNote.event as? SimpleGroupListEvent

    /** The groups the account joined, in the list's order. */
    val liveRelayGroupIds: StateFlow<Set<GroupId>> =
        listNote.flow().metadata.stateFlow
            .map { (it.note.event as? SimpleGroupListEvent)?.groups().orEmpty().toCollection(LinkedHashSet()) }
            .stateIn(scope, SharingStarted.Eagerly, list?.groups().orEmpty().toCollection(LinkedHashSet()))

    /**
     * Builds from the groups the cached list holds right now; with no cached list, the result
     * holds [groupId] alone.
     */
    fun add(groupId: GroupId) = SimpleGroupListEvent.build(list?.groups().orEmpty() + groupId)

    /**
     * With no cached list, this builds an empty list.
     */
    fun remove(groupId: GroupId) = SimpleGroupListEvent.build(list?.groups().orEmpty() - groupId)
}
