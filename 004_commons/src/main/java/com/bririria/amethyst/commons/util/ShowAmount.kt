/*
 * Shortens a sat amount using the largest suffix it reaches.
 */
package com.bririria.amethyst.commons.util

import java.math.BigDecimal
import java.math.RoundingMode

private val THOUSAND = BigDecimal(1_000)
private val MILLION = BigDecimal(1_000_000)
private val BILLION = BigDecimal(1_000_000_000)

/**
 * An amount (in sats) in short form: `999`, `1.5k`, `21k`, `2.1M`, `1G`. At most one decimal,
 * rounded down, none when whole.
 */
fun BigDecimal.showAmount(): String {
    val (value, suffix) =
        when {
            this >= BILLION -> divide(BILLION) to "G"
            this >= MILLION -> divide(MILLION) to "M"
            this >= THOUSAND -> divide(THOUSAND) to "k"
            else -> this to ""
        }
    // 1,999 divides to 1.999 and is cut to 1.9k; 21,000 gives 21.0, stripped to 21k; dividing by a
    // power of ten never needs rounding.
    return value.setScale(1, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + suffix
}
