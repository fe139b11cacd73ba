/*
 * Hands out shared OkHttp clients by role: one for images and one for relay web calls, each built
 * on first use.
 */
package com.bririria.amethyst.commons.service

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The HTTP clients the account's screens use, by what they fetch: pictures, or a relay's web side
 * (called with the relay, as for Buzz invite minting).
 */
class RoleBasedHttpClientBuilder : (NormalizedRelayUrl) -> OkHttpClient {
    /**
     * The 30-second call timeout bounds a whole image fetch, not just the connect.
     */
    private val images by lazy { OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build() }
    /**
     * Every relay gets this same client, with OkHttp's defaults.
     */
    private val relays by lazy { OkHttpClient() }

    /** The client that fetches pictures (and the cartridges posted as pictures). */
    fun okHttpClientForImage(url: String): OkHttpClient = images

    /** The client for [relay]'s web side. */
    override fun invoke(relay: NormalizedRelayUrl): OkHttpClient = relays
}
