/*
 * Exposes the account's mute list from the cache, both as the current event and as a flow, and
 * builds templates for muting and unmuting users. The flow starts eagerly in [scope] with the
 * cached event as its first value, so it holds a value from construction on.
 */
package com.bririria.amethyst.commons.model.nip51Lists

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.EventCache
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip51Lists.muteList.MuteListEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The account's mute list (kind 10000), watched live from the cache. */
class MuteListState(
    pubKey: HexKey,
    cache: EventCache,
    scope: CoroutineScope,
) {
    /**
     * Created if absent, with an empty d value, so the flow has a note to follow before any list
     * arrives.
     */
    val muteListNote: AddressableNote = cache.getOrCreateAddressableNote(Address(MuteListEvent.KIND, pubKey, ""))

    val muteList: MuteListEvent? get() = muteListNote.event as? MuteListEvent

    val flow: StateFlow<MuteListEvent?> =
        muteListNote.flow().metadata.stateFlow
            .map { it.note.event as? MuteListEvent }
            .stateIn(scope, SharingStarted.Eagerly, muteList)

    /**
     * Passes the cached list, which can be null, so muting starts from what is cached at call
     * time.
     */
    fun hide(user: HexKey): EventTemplate<MuteListEvent> = MuteListEvent.muteUser(muteList, user)

    /**
     * Null when no list is cached, since there is then no one to unmute.
     */
    fun show(user: HexKey): EventTemplate<MuteListEvent>? = muteList?.let { MuteListEvent.unmuteUser(it, user) }
}
