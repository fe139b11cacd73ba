package com.bririria.quartz.nip46RemoteSigner

/** How this app presents itself to a remote signer when it connects (NIP-46 `connect` metadata). */
class BunkerClientMetadata(
    val name: String,
    val url: String? = null,
    val description: String? = null,
)
