package com.bririria.quartz.nip29RelayGroups

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl

/** A relay-based group (NIP-29): the group [id] is only unique on its [relayUrl]. */
@Immutable
data class GroupId(
    val id: String,
    val relayUrl: NormalizedRelayUrl,
) {
    /** One string per group, `host'id` as NIP-29 writes group identifiers. */
    fun toKey(): String = "${relayUrl.displayUrl()}'$id"
}
