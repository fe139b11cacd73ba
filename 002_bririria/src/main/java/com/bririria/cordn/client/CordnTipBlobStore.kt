package com.bririria.cordn.client

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import java.util.concurrent.CancellationException

/**
 * A [CordnBlobStore] backed by Blossom servers.
 *
 * A blob is uploaded to every configured server and the caller is told which
 * ones accepted it. Retrieval walks the given servers in order and returns the
 * first one that answers; a server that fails is skipped.
 */
class CordnTipBlobStore(
    private val servers: List<String>,
    private val http: CordnBlossomHttp,
) : CordnBlobStore {
    /**
     * A throwaway key, generated per store instance, used only to sign the
     * Blossom upload authorization.
     */
    private val signer = NostrSignerInternal(KeyPair())

    /**
     * Uploads sequentially, one server at a time, all with one auth header signed over the blob's
     * SHA-256 and size. Returns the servers that accepted, in configured order, or an empty list
     * if none did.
     */
    override suspend fun put(blob: ByteArray): List<String> {
        val hash = sha256(blob).toHexKey()
        val auth =
            BlossomAuthorizationEvent.createUploadAuth(
                hash,
                blob.size.toLong(),
                "",
                signer,
            )
        val header = auth.toAuthorizationHeader()
        return servers.filter {
            try {
                http.upload(it, blob, header)
            } catch (e: Exception) {
                // Rethrown so coroutine cancellation stops the upload loop instead of counting as
                // a rejected server.
                if (e is CancellationException) throw e
                false
            }
        }
    }

    /**
     * Uses only the servers passed here, not the configured ones; an empty list returns null.
     */
    override suspend fun get(
        address: String,
        servers: List<String>,
    ): ByteArray? {
        for (server in servers) {
            val bytes =
                try {
                    // Trims the trailing slash so "host/" and "host" both give one slash before
                    // the address.
                    val url = server.trimEnd('/') + "/" + address
                    http.download(url)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    null
                }
            if (bytes != null) return bytes
        }
        return null
    }

    companion object {
        /** Generic content type for Cordn blobs, which are ciphertext. */
        const val CONTENT_TYPE = "application/octet-stream"
    }
}
