package com.bririria.amethyst.desktop.service.media

/**
 * Passes the engine's `hasMedia` value through as the match condition.
 */
internal class PictureReadyCheck {
    /**
     * Identity predicate: a flow of hasMedia matches on its first true value.
     */
    operator fun invoke(it: Boolean) = it
}
