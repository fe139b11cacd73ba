/*
 * Holds a nutzap target with its best single-mint and total wallet sat amounts.
 */
package com.bririria.amethyst.commons.model.nip60Cashu

data class NutzapFunding(
    val target: NutzapTarget,
    val bestSingleMintSats: Long,
    val totalWalletSats: Long,
)
