package com.bririria.amethyst.desktop.ui

/** Returns null for every item. */
object NullKeyFunction : (Any?) -> Any? {
    /**
     * The argument is ignored, so non-null items also get a null key.
     */
    override fun invoke(it: Any?): Any? = null
}
