/*
 * Decides per url whether media goes to Chromium: HLS always, other urls once they have been
 * learned.
 */
package com.bririria.amethyst.desktop.service.media

import com.bririria.amethyst.commons.video.isHlsMedia
import java.util.concurrent.ConcurrentHashMap

/**
 * Which media plays in Chromium ([ChromiumMediaSession]) instead of the default engine: an HLS
 * stream, which the default engine can't open, and a url it failed on before (learned for the
 * rest of the run).
 */
object ChromiumVideoRoute {
    /**
     * Concurrent set, because learn and routes may be called from different threads; it is never
     * emptied during the run.
     */
    private val learned = ConcurrentHashMap.newKeySet<String>()

    /** The default engine failed on [url]: it goes through Chromium from now on. */
    fun learn(url: String) {
        learned += url
    }

    /** True when [url] plays in Chromium. */
    fun routes(url: String): Boolean = isHlsMedia(url) || url in learned
}
