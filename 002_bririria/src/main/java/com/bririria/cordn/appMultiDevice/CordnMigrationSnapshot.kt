/*
 * Packs one account's coordinator list and its CordnLocalState into a single JSON blob and back.
 * of builds it from live CoordinatorConfigs and stores each relay as its url string. encode and
 * decode turn it into UTF-8 JSON bytes. On the receiving side, coordinatorConfigs turns the
 * strings back into normalized relays, and toLocalState hands the state on to
 * CordnLocalState.write.
 */
package com.bririria.cordn.appMultiDevice

import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnLocalState
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One account's Cordn state with its coordinators, as it moves to another device or into a backup. */
@Serializable
data class CordnMigrationSnapshot(
    val accountPubKey: String,
    val coordinators: List<Coordinator>,
    val state: CordnLocalState,
) {
    @Serializable
    data class Coordinator(
        val pubKey: String,
        val relays: List<String>,
        val label: String? = null,
    )

    /** Every group of every coordinator. */
    val groups: List<CordnLocalState.Group>
        get() = state.coordinators.values.flatMap { it.groups }

    fun toLocalState(): CordnLocalState = state

    /**
     * Relays that RelayUrlNormalizer rejects are dropped without any report, so a coordinator can
     * come back with fewer relays than it was saved with.
     */
    fun coordinatorConfigs(): List<CoordinatorConfig> = coordinators.map { c -> CoordinatorConfig(c.pubKey, c.relays.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }, c.label) }

    fun encode(): ByteArray = json.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        // Unknown keys are ignored, so a snapshot that carries extra fields still decodes.
        private val json = Json { ignoreUnknownKeys = true }

        fun decode(bytes: ByteArray): CordnMigrationSnapshot = json.decodeFromString(serializer(), bytes.decodeToString())

        fun of(
            accountPubKey: String,
            configs: List<CoordinatorConfig>,
            state: CordnLocalState,
        ) = CordnMigrationSnapshot(accountPubKey, configs.map { Coordinator(it.pubKey, it.relays.map { r -> r.url }, it.label) }, state)
    }
}
