/*
 * Holds the amounts an offer accepts. The contains check includes both ends, so a range of 10 to
 * 20 takes both 10 and 20.
 */
package com.bririria.quartz.experimental.clink.common

import androidx.compose.runtime.Immutable

/** The amounts, in sats, an offer takes (CLINK error code 5 names it as `range {min, max}`). */
@Immutable
data class SatRange(
    val min: Long,
    val max: Long,
) {
    operator fun contains(sats: Long): Boolean = sats in min..max
}
