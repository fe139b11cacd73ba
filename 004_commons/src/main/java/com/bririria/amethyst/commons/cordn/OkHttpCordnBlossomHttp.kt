/*
 * Adapts the app's BlossomClient to the HTTP interface that the Cordn tip blob store uses,
 * uploading with that store's content type.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.cordn.client.CordnBlossomHttp
import com.bririria.cordn.client.CordnTipBlobStore
import com.bririria.quartz.nipB7Blossom.BlossomClient

/** Blossom over HTTP for [CordnTipBlobStore], through the app's [BlossomClient]. */
class OkHttpCordnBlossomHttp(
    private val client: BlossomClient = BlossomClient(),
) : CordnBlossomHttp {
    override suspend fun upload(
        server: String,
        blob: ByteArray,
        authorization: String,
    ): Boolean {
        // The result of upload is not inspected: true is returned whenever it comes back without
        // throwing.
        client.upload(server, blob, CordnTipBlobStore.CONTENT_TYPE, authorization)
        return true
    }

    override suspend fun download(url: String): ByteArray? = client.download(url)
}
