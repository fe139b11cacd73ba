// Stands in for Chromium's media element where the Chromium stand-in runs (README, "Stand-ins"):
// it decodes nothing; it fetches the start of the media (an HLS playlist, or the file's first
// bytes) as the element would, and tells whether it loaded or why not.
package com.bririria.stubs.chromium

import okhttp3.OkHttpClient
import okhttp3.Request

object StandInChromiumMedia {
    /** Null when the start of [url] loads, else the reason it did not (e.g. "HTTP 404"). */
    fun load(
        http: OkHttpClient,
        url: String,
    ): String? =
        runCatching {
            // Any 2xx answer with a non-empty body counts as loaded, even one Chromium could not
            // decode.
            http.newCall(Request.Builder().url(url).header("Range", "bytes=0-1023").build()).execute().use { answer ->
                if (answer.isSuccessful && answer.body.bytes().isNotEmpty()) null else "HTTP ${answer.code}"
            }
        }.getOrElse { it.message ?: it.javaClass.simpleName }
}
