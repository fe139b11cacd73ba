package com.bririria.amethyst.commons.napplet.permissions

import com.bririria.amethyst.commons.napplet.NappletCapability

/**
 * Backing store for *persistent* napplet capability answers (`ALLOW_ALWAYS`
 * / `DENY`).
 *
 * The interface uses `suspend fun` so platform stores can perform I/O
 * without forcing the call site to block.
 */
interface NappletPermissionStore {
    /**
     * Load all persisted grants for the given coordinate.
     *
     * [NappletPermissionLedger.decide] treats a missing capability as `ASK`.
     */
    suspend fun load(coordinate: String): Map<NappletCapability, GrantState>

    /**
     * Persist a single grant. The ledger only calls this with
     * [GrantState.ALLOW_ALWAYS] or [GrantState.DENY].
     */
    suspend fun store(
        coordinate: String,
        capability: NappletCapability,
        grant: GrantState,
    )

    /** Remove every persisted grant for a coordinate. */
    suspend fun clear(coordinate: String)

    /** Enumerate every persisted (always/never) grant. */
    suspend fun all(): Map<String, Map<NappletCapability, GrantState>>

    /** Remove a single capability grant for a coordinate. Revert to `ASK` effectively. */
    suspend fun remove(
        coordinate: String,
        capability: NappletCapability,
    )

    /**
     * Account-scoped view over this store. Implementations that
     * partition persisted grants per `pubKey` override this to return
     * a sibling store keyed to the supplied pubkey.
     *
     * The default is the identity: such stores share persistent grants
     * across accounts, while session grants are still partitioned per
     * (pubKey, coordinate) via [NappletPermissionLedger.forAccount].
     */
    fun forAccount(pubKey: String): NappletPermissionStore = this
}
