package com.bririria.amethyst.commons.napplet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * In-memory, session-scoped set of inline-napplet instances that have been asked (consented)
 * at least once — the asked-source for [rememberInlineNapplet]'s `-32010` consent gate.
 *
 * Not persisted. Keyed by the per-mount `instanceId`, not the shared author:identifier
 * coordinate, so two embeds of the same coordinate keep independent consent.
 *
 * Shared via [shared] so every reader and writer addresses the SAME set. [record] marks an
 * instance as asked; [asked] is read by the renderer to swap the reviewing placeholder for the sandbox.
 */
class NappletInlineAsks {
    private val asked = MutableStateFlow<Set<String>>(emptySet())

    /** Marks [app]'s instance as asked. A no-op for apps without an instance id and already-recorded instances. */
    fun record(app: NappletIdentity) {
        // Without an instance id nothing is recorded, so asked() stays false for that mount.
        val id = app.instanceId ?: return
        // Recording is idempotent, and a repeat keeps the same set instance.
        asked.update { prev -> if (id in prev) prev else prev + id }
    }

    /** Emits whether [instanceId] has been asked, recomposing only when its membership flips. */
    fun asked(instanceId: String): Flow<Boolean> = asked.map { instanceId in it }.distinctUntilChanged()

    /** Drops the entry — call when the inline key leaves composition so the set doesn't grow without bound. */
    fun forget(instanceId: String) {
        // Removing an id that isn't present leaves the set unchanged.
        asked.update { it - instanceId }
    }

    companion object {
        /** Process-wide shared set. */
        val shared: NappletInlineAsks = NappletInlineAsks()
    }
}
