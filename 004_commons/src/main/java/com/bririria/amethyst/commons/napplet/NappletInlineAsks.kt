package com.bririria.amethyst.commons.napplet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Shared, in-memory record of which napplet instances have already had their ask shown
 * during this process. Nothing is persisted; the record is lost with the process.
 */
class NappletInlineAsks {
    private val asked = MutableStateFlow<Set<String>>(emptySet())

    /** Mark [app] as having had its ask shown. A no-op when its instance id is null. */
    fun record(app: NappletIdentity) {
        // Without an instance id nothing is stored, so no asked flow can flip for this app.
        val key = app.instanceId ?: return
        // Reusing the set when the key is already there avoids a copy. StateFlow drops equal
        // values anyway, so a repeat record emits nothing.
        asked.update { if (key in it) it else it + key }
    }

    /** Flips true once an ask has been recorded for [instanceId]. */
    fun asked(instanceId: String): Flow<Boolean> = asked.map { instanceId in it }.distinctUntilChanged()

    /** Forget that [instanceId] was asked. */
    fun forget(instanceId: String) {
        asked.update { it - instanceId }
    }

    companion object {
        /** The process-wide instance. */
        val shared = NappletInlineAsks()
    }
}
