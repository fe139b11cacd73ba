/*
 * Suspending wrapper that hands a URL to VideoIndexPrefetch.prefetch and returns its result.
 */
package com.bririria.amethyst.desktop.service.media

private suspend fun prefetchVideoIndex(url: String) = VideoIndexPrefetch.prefetch(url)
