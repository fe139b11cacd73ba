/*
 * Names the mint and hex P2PK recipient key for one nutzap.
 */
package com.bririria.amethyst.commons.model.nip60Cashu

data class NutzapTarget(
    val mintUrl: String,
    val recipientP2pkPubkeyHex: String,
)
