/*
 * Holds one OkHttpClient for the app, built on first request and then returned every time.
 */
package com.bririria.amethyst.desktop.network

import okhttp3.OkHttpClient

/** The app's shared HTTP client for plain downloads (media saved to disk). */
object DesktopHttpClient {
    private val client: OkHttpClient by lazy { OkHttpClient() }

    fun currentClient(): OkHttpClient = client
}
