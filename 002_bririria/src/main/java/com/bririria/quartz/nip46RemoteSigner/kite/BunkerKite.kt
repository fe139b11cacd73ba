/*
 * Writes a BunkerRequest or a BunkerResponse as a NIP-46 JSON object through KiteWriter, one field
 * at a time in a fixed order.
 */
package com.bririria.quartz.nip46RemoteSigner.kite

import com.bririria.quartz.nip01Core.kite.KiteWriter
import com.bririria.quartz.nip46RemoteSigner.BunkerRequest
import com.bririria.quartz.nip46RemoteSigner.BunkerResponse

internal fun KiteWriter.bunkerRequest(request: BunkerRequest) {
    objectStart()
    field("id")
    string(request.id)
    field("method")
    string(request.method)
    field("params")
    // params is always written, as an empty array when there are none.
    strings(request.params.asList())
    objectEnd()
}

internal fun KiteWriter.bunkerResponse(response: BunkerResponse) {
    objectStart()
    field("id")
    string(response.id)
    // A null result or error is left out rather than written as null.
    response.result?.let {
        field("result")
        string(it)
    }
    response.error?.let {
        field("error")
        string(it)
    }
    objectEnd()
}
