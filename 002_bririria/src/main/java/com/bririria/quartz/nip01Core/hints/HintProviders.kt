/*
 * Three parallel contracts for events that reference addresses, event ids or users. Each gives the
 * raw referenced values and, separately, hints that pair a value with a relay, so a caller can
 * fetch what an event points to from the relays it names.
 */
package com.bririria.quartz.nip01Core.hints

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.hints.types.AddressHint
import com.bririria.quartz.nip01Core.hints.types.EventIdHint
import com.bririria.quartz.nip01Core.hints.types.PubKeyHint

/** An event that links to addressable events, and says on which relays they may be found. */
interface AddressHintProvider {
    fun addressHints(): List<AddressHint>

    /** The `kind:pubkey:d` values this event links to. */
    fun linkedAddressIds(): List<String>
}

/** An event that links to other events by id, and says on which relays they may be found. */
interface EventHintProvider {
    fun eventHints(): List<EventIdHint>

    fun linkedEventIds(): List<HexKey>
}

/** An event that names users, and says on which relays they publish. */
interface PubKeyHintProvider {
    fun pubKeyHints(): List<PubKeyHint>

    fun linkedPubKeys(): List<HexKey>
}
