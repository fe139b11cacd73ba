package com.bririria.amethyst.commons.ui.actions.mediaServers

/**
 * Default lazy-list `key = ...` lambda: always returns null, so no
 * explicit key is given for any row.
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key each row by its position.
     */
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") it: Any?,
    ): Nothing? = null
}
