/*
 * Uploads bytes to the account's default Blossom server with an upload authorization signed by the
 * account. Any field the server leaves out of its answer is filled from local values.
 */
package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.NappletUploadGateway
import com.bririria.amethyst.commons.napplet.protocol.NappletResponse
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import okhttp3.OkHttpClient

/** Uploads a napplet's blob to the account's default media (Blossom) server, signed by the account. */
class AccountNappletUploadGateway(
    private val account: Account,
    private val httpClient: () -> OkHttpClient,
    override val maxBytes: Long = 50L * 1024 * 1024,
) : NappletUploadGateway {
    override suspend fun upload(
        bytes: ByteArray,
        contentType: String,
    ): NappletResponse.Uploaded {
        // The size check runs before hashing or signing, and an oversized blob throws
        // IllegalArgumentException.
        require(bytes.size <= maxBytes) { "too large" }
        // An empty base URL throws before any network call is made.
        val server = account.settings.defaultFileServer.baseUrl.ifEmpty { throw IllegalStateException("Add a media server first") }
        val hash = sha256(bytes).toHexKey()
        // The authorization binds the SHA-256 hex and the byte count of exactly these bytes.
        val auth = BlossomAuthorizationEvent.createUploadAuth(hash, bytes.size.toLong(), "Napplet upload", account.signer)
        val result = BlossomClient(httpClient()).upload(server, bytes, contentType, auth.toAuthorizationHeader())
        return NappletResponse.Uploaded(result.url ?: "${server.trimEnd('/')}/$hash", result.sha256 ?: hash, result.size ?: bytes.size.toLong(), result.type ?: contentType)
    }
}
