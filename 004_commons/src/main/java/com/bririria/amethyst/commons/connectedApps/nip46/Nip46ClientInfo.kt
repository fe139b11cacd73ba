package com.bririria.amethyst.commons.connectedApps.nip46

/** What a NIP-46 client app told the signer when it connected: the relays it listens on. */
data class Nip46ClientInfo(
    val relays: Set<String>,
)
