/*
 * Turns a per-item content-type function into an index lookup; out-of-range indexes throw.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

private class ItemContentTypeAt<Item>(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
