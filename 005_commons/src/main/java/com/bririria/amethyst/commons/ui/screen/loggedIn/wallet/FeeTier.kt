/*
 * Names three confirmation targets and maps each to the matching rate in FeeEstimates, so a picker
 * can show the label and price the payment with rate.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import com.bririria.quartz.nipBCOnchainZaps.chain.FeeEstimates

/** How soon an on-chain payment should confirm, and the fee rate (sat/vB) that buys it. */
enum class FeeTier(
    val label: String,
) {
    FAST("Next block"),
    MEDIUM("Within an hour"),
    SLOW("Within a day"),
    ;

    fun rate(fees: FeeEstimates): Double =
        when (this) {
            FAST -> fees.fastestSatPerVByte
            MEDIUM -> fees.hourSatPerVByte
            SLOW -> fees.economySatPerVByte
        }
}
