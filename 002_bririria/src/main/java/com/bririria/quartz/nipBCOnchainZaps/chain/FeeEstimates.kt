package com.bririria.quartz.nipBCOnchainZaps.chain

import androidx.compose.runtime.Immutable

/**
 * Fee rates, in sat/vB, a chain backend expects to confirm a transaction within 1, 3, 6 and 144
 * blocks (the `/fee-estimates` targets of an Esplora-style backend).
 */
@Immutable
data class FeeEstimates(
    val fastestSatPerVByte: Double,
    val halfHourSatPerVByte: Double,
    val hourSatPerVByte: Double,
    val economySatPerVByte: Double,
)
