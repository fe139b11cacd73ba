package com.bririria.quartz.openagents.nipCapCapabilities.discovery

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.openagents.core.QualifiedId
import com.bririria.quartz.utils.Log
import java.util.concurrent.CancellationException

/**
 * A capability an agent offers (kind 30185, chosen here: no document gives this event), addressed by
 * its `d` tag. The content is the JSON of a [CapabilityDefinition]; `p` tags link the keys that run
 * it; `t` tags `test` and `dev` flag capabilities not meant for production.
 */
@Immutable
class CapabilityDiscoveryEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The parsed content, or null when it is not a capability definition. */
    fun definition(): CapabilityDefinition? =
        try {
            CapabilityDefinition.parse(content)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w("CapabilityDiscoveryEvent", "Content parse error on $id", e)
            null
        }

    fun qualifiedId(): QualifiedId? = definition()?.qualifiedId()

    fun summary(): String? = definition()?.summary

    fun isHead(): Boolean = definition()?.isHead() == true

    fun profile(): String? = definition()?.profile

    fun interfaceId(): String? = definition()?.bindingContract?.interfaceId

    /** The binding's operations, else its single operation. */
    fun operations(): List<String> = definition()?.bindingContract?.let { it.operations ?: listOfNotNull(it.operation) } ?: emptyList()

    fun transports(): List<String> = definition()?.transports() ?: emptyList()

    /** The `p` keys linked to the capability; null when there are none. */
    fun linkedPubKeys(): List<HexKey>? = tags.mapNotNull { if (it.size > 1 && it[0] == "p") it[1] else null }.takeIf { it.isNotEmpty() }

    fun isTest(): Boolean = hasFlag("test")

    fun isDev(): Boolean = hasFlag("dev")

    private fun hasFlag(flag: String) = tags.any { it.size > 1 && it[0] == "t" && it[1] == flag }

    companion object {
        const val KIND = 30185
    }
}
