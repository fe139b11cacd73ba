/*
 * Turns a delivery span into display text, plus the count that selects the plural form.
 */
package com.bririria.amethyst.commons.nip99Classifieds

import java.math.BigDecimal
import kotlin.math.ceil

enum class ShippingDurationUnit { HOURS, DAYS, WEEKS }

/** How long delivery takes: from [min] to [max] [unit]s (equal for one bound). */
data class ShippingDuration(
    val min: Double,
    val max: Double,
    val unit: ShippingDurationUnit,
) {
    /** The number that picks the plural form: the upper bound, rounded up. */
    fun pluralCount(): Int = ceil(max).toInt()

    /** `3`, or `2–5` for a span. */
    fun range(): String = if (min == max) number(min) else "${number(min)}–${number(max)}"

    /**
     * BigDecimal drops a trailing ".0" without switching to exponent form: 2.0 gives "2", 10.0
     * gives "10" (not "1E+1"), and 1.5 stays "1.5".
     */
    private fun number(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}
