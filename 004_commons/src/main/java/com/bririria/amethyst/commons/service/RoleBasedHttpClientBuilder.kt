package com.bririria.amethyst.commons.service

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The HTTP clients the account's screens use, by what they fetch. */
class RoleBasedHttpClientBuilder {
    private val images by lazy { OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build() }

    /** The client that fetches pictures (and the cartridges posted as pictures). */
    fun okHttpClientForImage(url: String): OkHttpClient = images
}
