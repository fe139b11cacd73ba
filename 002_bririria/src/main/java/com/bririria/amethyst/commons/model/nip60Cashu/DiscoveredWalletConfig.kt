package com.bririria.amethyst.commons.model.nip60Cashu

/**
 * Discovered wallet configuration: the mint URLs and the wallet private key, if known.
 */
data class DiscoveredWalletConfig(
    val mints: List<String>,
    val privkeyHex: String?,
)
