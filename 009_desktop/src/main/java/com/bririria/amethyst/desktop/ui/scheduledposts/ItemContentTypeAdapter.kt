/*
 * Turns a per-draft content-type function into an index-based one by looking up the draft at that
 * position.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

internal class ItemContentTypeAdapter(
    private val contentType: (MergedDraft) -> Any?,
    private val items: List<MergedDraft>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
