/*
 * Lists the relays a user takes DMs on, read from its `relay` tags.
 */
package com.bririria.quartz.nip17Dm.settings

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/** The relays where a user receives direct messages (NIP-17, kind 10050): one `relay` tag each. */
@Immutable
class DmRelayListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * A non-null getOrNull(1) means t[0] exists. distinct runs after normalizing, so two spellings
     * of one relay that normalize alike count once, at the first position.
     */
    fun allRelays(): List<NormalizedRelayUrl> =
        tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "relay" }?.let(RelayUrlNormalizer::normalizeOrNull) }.distinct()

    companion object {
        const val KIND = 10050
    }
}
