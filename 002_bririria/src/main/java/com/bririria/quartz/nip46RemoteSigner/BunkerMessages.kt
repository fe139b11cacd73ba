package com.bririria.quartz.nip46RemoteSigner

import com.bririria.quartz.nip01Core.core.OptimizedSerializable

/** A NIP-46 request to a remote signer: `{"id", "method", "params"}`. */
class BunkerRequest(
    val id: String,
    val method: String,
    val params: Array<String> = emptyArray(),
) : OptimizedSerializable

/** A remote signer's answer to the request [id]: `{"id", "result", "error"}`. */
class BunkerResponse(
    val id: String,
    val result: String?,
    val error: String?,
) : OptimizedSerializable
