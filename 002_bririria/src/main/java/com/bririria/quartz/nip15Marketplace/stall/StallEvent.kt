/*
 * Holds a NIP-15 stall and parses its JSON content into StallData on demand, anew on every call.
 */
package com.bririria.quartz.nip15Marketplace.stall

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A merchant's stall (NIP-15, kind 30017): its content is the [StallData] JSON. */
@Immutable
class StallEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The stall's JSON, or null when the content does not parse. */
    fun stallData(): StallData? = runCatching { JSON.decodeFromString(StallData.serializer(), content) }.getOrNull()

    companion object {
        // Kind 30017 lies in the addressable range, matching BaseAddressableEvent, so a stall is
        // identified by its author and d tag.
        const val KIND = 30017
        // ignoreUnknownKeys lets stalls with extra fields still parse. Every StallData field has a
        // default, so even `{}` yields a StallData with nulls and no shipping zones. Malformed
        // JSON gives null through runCatching.
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}

/** A stall: its id, name, description, the currency of its prices and its shipping zones. */
@Serializable
data class StallData(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val currency: String? = null,
    val shipping: List<StallShippingZone> = emptyList(),
)

/** A zone a stall ships to: its name, its base [cost] in the stall's currency and its regions. */
@Serializable
data class StallShippingZone(
    val id: String? = null,
    val name: String? = null,
    val cost: Double? = null,
    val regions: List<String> = emptyList(),
)
