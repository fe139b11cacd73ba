package com.bririria.amethyst.commons.model.nipBCOnchainZaps

import androidx.compose.runtime.Immutable

/**
 * Snapshot of the user's on-chain spending capacity at the moment the model
 * was built.
 */
@Immutable
data class OnchainFunds(
    val confirmedSats: Long,
    val unconfirmedSats: Long,
    /** Max amount actually spendable. */
    val maxSpendableSats: Long,
    /** Sat/vByte rate used to estimate fees for this snapshot. */
    val feeRateSatPerVByte: Double,
) {
    /**
     * Includes unconfirmed sats, so it may exceed the spendable amount.
     */
    val totalSats: Long get() = confirmedSats + unconfirmedSats

    /**
     * Compares with maxSpendableSats, not totalSats; zero or negative amounts always pass.
     */
    fun canAfford(amountSats: Long): Boolean = amountSats <= maxSpendableSats
}
