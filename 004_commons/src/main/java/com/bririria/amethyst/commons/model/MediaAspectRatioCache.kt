/*
 * A process-wide, thread-safe map from a media url to its width divided by its height.
 */
package com.bririria.amethyst.commons.model

import java.util.concurrent.ConcurrentHashMap

/** The width-to-height ratio of the media measured so far, by url, so their boxes keep their shape before they load again. */
object MediaAspectRatioCache {
    private val ratios = ConcurrentHashMap<String, Float>()

    /** Keeps [url]'s measured size; a size without area is not kept. */
    fun add(
        url: String,
        width: Int,
        height: Int,
    ) {
        // Sizes of zero or below are dropped, which avoids dividing by zero. For example, 1920 by
        // 1080 stores about 1.78.
        if (width > 0 && height > 0) ratios[url] = width.toFloat() / height
    }

    fun get(url: String): Float? = ratios[url]
}
