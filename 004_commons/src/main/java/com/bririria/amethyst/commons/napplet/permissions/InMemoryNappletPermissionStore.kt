package com.bririria.amethyst.commons.napplet.permissions

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.util.KmpLock

/**
 * Process-lifetime [NappletPermissionStore] that keeps every grant in memory.
 *
 * Thread-safe via [KmpLock] rather than coroutine
 * [kotlinx.coroutines.sync.Mutex]. The interface methods are suspend, but
 * this implementation is fully synchronous, so the `suspend` only matches
 * the contract.
 */
class InMemoryNappletPermissionStore : NappletPermissionStore {
    private val lock = KmpLock()
    private val data = mutableMapOf<String, MutableMap<NappletCapability, GrantState>>()

    override suspend fun load(coordinate: String): Map<NappletCapability, GrantState> =
        lock.withLock { data[coordinate]?.toMap() ?: emptyMap() }

    override suspend fun store(
        coordinate: String,
        capability: NappletCapability,
        grant: GrantState,
    ) = lock.withLock {
        // Only ALLOW_ALWAYS and DENY are kept. Any other state is dropped, and an earlier stored
        // answer for that capability stays in place.
        when (grant) {
            GrantState.ALLOW_ALWAYS, GrantState.DENY -> {
                val e = data.getOrPut(coordinate) { mutableMapOf() }
                e[capability] = grant
            }
            else -> Unit
        }
    }

    override suspend fun clear(coordinate: String) {
        lock.withLock { data.remove(coordinate) }
    }

    override suspend fun all(): Map<String, Map<NappletCapability, GrantState>> =
        lock.withLock { data.mapValues { it.value.toMap() } }

    override suspend fun remove(coordinate: String, capability: NappletCapability) {
        // Can leave an empty inner map, which load reports the same as an unknown coordinate.
        lock.withLock { data[coordinate]?.remove(capability) }
    }
}
