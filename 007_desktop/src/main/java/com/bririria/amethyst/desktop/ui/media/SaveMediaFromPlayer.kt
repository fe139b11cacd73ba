package com.bririria.amethyst.desktop.ui.media

/**
 * Delegates to [SaveMediaAction.saveMedia] with its default options.
 */
suspend fun saveMediaFromPlayer(url: String) {
    // Suspends the caller until saveMedia finishes, so call from a coroutine.
    SaveMediaAction.saveMedia(url)
}
