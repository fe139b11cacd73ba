/*
 * Formats marketplace amounts with a normalised currency label.
 */
package com.bririria.amethyst.commons.nip15Marketplace

import java.math.BigDecimal

/** The label of a market currency: ISO codes upper-cased, `sat`/`sats` as `SAT`; null for none. */
fun marketCurrencyLabel(currency: String?): String? {
    // Blank or all-space text counts as no currency, so "" and "  " give null, " sats " gives SAT
    // and "usd" gives USD.
    val code = currency?.trim()?.ifEmpty { null } ?: return null
    return when (code.lowercase()) {
        "sat", "sats" -> "SAT"
        else -> code.uppercase()
    }
}

/** An amount and its currency, such as `12.50 USD` or `21 SAT`: no trailing zeros, cents kept in pairs. */
fun formatMarketPrice(
    value: Double,
    currency: String?,
): String {
    // 12.5 strips to scale 1 and is padded to 12.50. 21.0 strips to 21. 100.0 strips to 1E+2,
    // which setScale(0) turns back into 100. 12.345 keeps its three decimals.
    var number = BigDecimal.valueOf(value).stripTrailingZeros()
    if (number.scale() < 0) number = number.setScale(0)
    if (number.scale() == 1) number = number.setScale(2)
    val label = marketCurrencyLabel(currency)
    return if (label != null) "${number.toPlainString()} $label" else number.toPlainString()
}
