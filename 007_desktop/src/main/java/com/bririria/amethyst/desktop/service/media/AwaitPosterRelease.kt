package com.bririria.amethyst.desktop.service.media

import kotlinx.coroutines.delay

/** Suspends until the poster bytes for [url] are held, polling every 200 ms. */
internal suspend fun awaitPosterRelease(url: String) {
    // Loops until the bytes are held or the coroutine is cancelled.
    while (!GlobalMediaPlayer.posterBytesHeld(url)) delay(200)
}
