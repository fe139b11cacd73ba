package com.bririria.amethyst.commons.connectedApps.consent

/** Display triple for one party in the consent sheet. */
data class SignerFace(
    val name: String?,
    val picture: String?,
    val pubKey: String?,
)
