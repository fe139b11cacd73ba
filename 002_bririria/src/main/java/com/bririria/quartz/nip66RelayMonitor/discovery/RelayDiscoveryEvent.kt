/*
 * Gives kind-30166 events a type of their own; everything it reads, the tags, the `d` value and
 * the address, comes from BaseAddressableEvent, and this class only fixes the kind it passes up as
 * KIND.
 */
package com.bririria.quartz.nip66RelayMonitor.discovery

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A relay monitor's report on one relay (NIP-66, kind 30166), addressed by the relay's url in the
 * `d` tag; its `created_at` says when the relay was last seen.
 */
@Immutable
class RelayDiscoveryEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 30166
    }
}
