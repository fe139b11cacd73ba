/*
 * Writes per-video debug lines tagged VideoTimeline, each prefixed with the video's url, passing
 * the message lambda through unevaluated.
 */
package com.bririria.amethyst.desktop.service.media

import com.bririria.quartz.utils.Log

/**
 * The debug log of what happens to one video on its way to the screen. Each mark is written under
 * the video's url; the message is built only when debug logging is on.
 */
object VideoTimeline {
    fun mark(
        url: String,
        message: () -> String,
    ) {
        Log.d("VideoTimeline") { "$url: ${message()}" }
    }
}
