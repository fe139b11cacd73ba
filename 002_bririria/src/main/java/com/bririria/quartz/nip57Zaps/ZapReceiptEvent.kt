/*
 * Reads zap receipts. The zapped event ids come from the non-blank values of `e` tags. amount
 * takes the first `bolt11` tag and prices its invoice with bolt11AmountSats, which reads only the
 * amount and multiplier from the invoice's human-readable part.
 */
package com.bririria.quartz.nip57Zaps

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import java.math.BigDecimal

/**
 * A zap receipt (NIP-57, kind 9735), written by the recipient's lightning service once the
 * invoice is paid: the zapped event (`e`), and the zap request it answers (`description`).
 */
@Immutable
class ZapReceiptEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The ids of the zapped events. */
    fun zappedPost(): List<HexKey> = tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "e" && it.isNotBlank() } }

    /** The paid amount in sats, read from the `bolt11` invoice; null without an invoice that names one. */
    fun amount(): BigDecimal? = tags.firstOrNull { it.size > 1 && it[0] == "bolt11" }?.get(1)?.let(::bolt11AmountSats)

    /** How a payment is sent: [NONZAP] pays without a zap request (a plain payment, as the profile's Pay sheet makes). */
    enum class ZapType {
        NONZAP,
    }

    companion object {
        const val KIND = 9735

        /** `ln` + currency prefix, then the amount and its BTC multiplier (BOLT-11). */
        private val INVOICE_AMOUNT = Regex("^ln[a-z]+?(\\d+)([munp]?)$")

        /** Sats of a BOLT-11 invoice's human-readable part: `lnbc2500u1…` is 2500 µBTC, 250000 sats. */
        fun bolt11AmountSats(invoice: String): BigDecimal? {
            // Lowercases the invoice and strips a `lightning:` prefix, then keeps what comes
            // before the last `1`, the BOLT-11 separator. For example, `lnbc2500u1p…` leaves
            // `lnbc2500u`. With no `1`, the result is empty, the regex fails and the method
            // returns null.
            val hrp = invoice.trim().lowercase().removePrefix("lightning:").substringBeforeLast('1', "")
            // Group 1 holds the digits and group 2 the optional multiplier letter. A bare `lnbc`
            // has no digits, so an invoice without an amount gives null.
            val match = INVOICE_AMOUNT.find(hrp) ?: return null
            val btc = BigDecimal(match.groupValues[1])
            // This is the number of decimal places the multiplier moves the BTC amount left: m is
            // 3, u is 6, n is 9 and p is 12. With no letter, the amount is whole BTC.
            val scale =
                when (match.groupValues[2]) {
                    "m" -> 3
                    "u" -> 6
                    "n" -> 9
                    "p" -> 12
                    else -> 0
                }
            // Converting BTC to sats moves the point eight places right. For example, 2500u
            // becomes 0.0025 BTC and then 250000 sats. A `p` amount can end fractional: 10p is
            // 0.001 sats.
            return btc.movePointLeft(scale).movePointRight(8).stripTrailingZeros()
        }
    }
}
