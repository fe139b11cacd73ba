/*
 * Probes a media server with a HEAD request on the IO dispatcher. Any HTTP response counts as
 * ONLINE, even an error status. Any exception counts as OFFLINE, whether from a malformed URL, a
 * refused connection or the 10-second call timeout.
 */
package com.bririria.amethyst.desktop.service.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Whether a media server answers: any HTTP answer to a `HEAD` of its address is up; none, down. */
object ServerHealthCheck {
    enum class ServerStatus {
        /** Not checked yet, or a check is running. */
        UNKNOWN,
        ONLINE,
        OFFLINE,
    }

    private val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

    suspend fun check(url: String): ServerStatus =
        withContext(Dispatchers.IO) {
            try {
                http.newCall(Request.Builder().url(url).head().build()).execute().use { ServerStatus.ONLINE }
            } catch (e: Exception) {
                ServerStatus.OFFLINE
            }
        }
}
