package com.bririria.amethyst.commons.domain.nip46

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip46RemoteSigner.NostrConnectURI
import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote

/** A remote signer that answered, and the user key it signs for. */
class BunkerLoginResult(
    val signer: NostrSignerRemote,
    val pubKeyHex: HexKey,
)

/** This `bunker://` address without its single-use `secret`, so it can be stored. */
fun String.stripBunkerSecret(): String =
    NostrConnectURI.parseBunker(this).let { NostrConnectURI.buildBunker(it.remotePubkey, it.relays, null) }
