package com.bririria.amethyst.desktop.ui.deck

/** Default content type for lazy list items: every item has no content type. */
object FeedsDrawerTabNullKey9 : (Any?) -> Nothing? {
    /**
     * All items share the null content type, so any item composition can be reused.
     */
    override fun invoke(item: Any?): Nothing? = null
}
