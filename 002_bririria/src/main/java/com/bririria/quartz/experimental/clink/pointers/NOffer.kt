/*
 * Holds a CLINK offer pointer and converts it to and from bech32 text built from TLV records. The
 * toBech32 function writes records 0 to 3 always and record 4 only when a price is set. The parse
 * function reads the same records back and rejects text lacking a valid key, relay or id.
 */
package com.bririria.quartz.experimental.clink.pointers

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip19Bech32.Bech32
import com.bririria.quartz.nip19Bech32.tlv.Tlv

/**
 * A CLINK offer (`noffer1…`, bech32 of TLV records): 0 the receiver's key, 1 the relay it listens
 * on, 2 the offer's id, 3 the price type, 4 the price in sats (for a fixed price).
 */
@Immutable
data class NOffer(
    val pubKey: HexKey,
    val relay: String,
    val offerId: String,
    val priceType: PriceType,
    val priceSats: Long?,
) {
    enum class PriceType(
        val code: Int,
    ) {
        FIXED(0),
        VARIABLE(1),
        SPONTANEOUS(2),
    }

    fun toBech32(): String {
        val tlv =
            Tlv
                .Builder()
                .add(0, pubKey.hexToByteArray())
                .add(1, relay.encodeToByteArray())
                .add(2, offerId.encodeToByteArray())
                .add(3, byteArrayOf(priceType.code.toByte()))
        // The price record is present only for a non-null price, and it is encoded through
        // intToBytes.
        priceSats?.let { tlv.add(4, Tlv.intToBytes(it.toInt())) }
        return Bech32.encode(HRP, tlv.build())
    }

    companion object {
        const val HRP = "noffer"

        /** Reads a `noffer1…` text; null when it is not one or misses the key, relay or id. */
        fun parse(text: String): NOffer? {
            // Surrounding whitespace and a nostr: prefix are accepted. Any decode failure gives
            // null.
            val (hrp, data) = runCatching { Bech32.decode(text.trim().removePrefix("nostr:")) }.getOrNull() ?: return null
            if (hrp != HRP) return null
            val tlv = runCatching { Tlv.parse(data) }.getOrNull() ?: return null
            // The key must be exactly 32 bytes. A shorter or longer key rejects the whole offer.
            val key = tlv.first(0)?.takeIf { it.size == 32 } ?: return null
            val relay = tlv.first(1)?.decodeToString() ?: return null
            val id = tlv.first(2)?.decodeToString() ?: return null
            // A missing type record counts as code 0, FIXED. A code outside 0 to 2 rejects the
            // offer.
            val type = PriceType.entries.firstOrNull { it.code == (tlv.first(3)?.firstOrNull()?.toInt() ?: 0) } ?: return null
            // A missing price record leaves priceSats null, whatever the price type.
            return NOffer(key.toHexKey(), relay, id, type, tlv.first(4)?.let(Tlv::bytesToInt)?.toLong())
        }
    }
}
