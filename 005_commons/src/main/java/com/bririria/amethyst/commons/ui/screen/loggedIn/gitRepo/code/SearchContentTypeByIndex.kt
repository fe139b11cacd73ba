/*
 * Turns a per-item content-type function into an index lookup; an out-of-range index throws.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

private class SearchContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
