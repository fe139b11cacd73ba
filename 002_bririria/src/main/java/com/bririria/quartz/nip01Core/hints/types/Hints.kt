package com.bririria.quartz.nip01Core.hints.types

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A relay where the addressable event `kind:pubkey:d` can be found. */
data class AddressHint(
    val addressId: String,
    val relay: NormalizedRelayUrl,
)

/** A relay where the event [eventId] can be found. */
data class EventIdHint(
    val eventId: HexKey,
    val relay: NormalizedRelayUrl,
)

/** A relay where the author [pubKey] publishes. */
data class PubKeyHint(
    val pubKey: HexKey,
    val relay: NormalizedRelayUrl,
)
