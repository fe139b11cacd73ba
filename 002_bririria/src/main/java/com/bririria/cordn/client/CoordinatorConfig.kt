/*
 * Holds an account's settings for each coordinator, and the store interface that loads and saves
 * the whole list in one call.
 */
package com.bririria.cordn.client

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A coordinator this account uses: its key, the relays it listens on and the user's label for it. */
data class CoordinatorConfig(
    val pubKey: String,
    val relays: List<NormalizedRelayUrl> = emptyList(),
    val label: String? = null,
)

/** Where the account keeps its coordinators. */
interface CordnCoordinatorStore {
    suspend fun load(): List<CoordinatorConfig>

    suspend fun save(configs: List<CoordinatorConfig>)
}
