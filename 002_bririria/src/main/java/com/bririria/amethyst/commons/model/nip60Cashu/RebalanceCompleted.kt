/*
 * Records one rebalance between two mints, with sats moved and fee paid.
 */
package com.bririria.amethyst.commons.model.nip60Cashu

data class RebalanceCompleted(
    val sourceMintUrl: String,
    val targetMintUrl: String,
    val movedSats: Long,
    val feeSats: Long,
)
