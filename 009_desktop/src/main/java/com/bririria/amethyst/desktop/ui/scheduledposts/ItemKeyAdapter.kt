/*
 * Maps a list index to the key of the draft at that index, using the supplied key function.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

internal class ItemKeyAdapter(
    private val key: (MergedDraft) -> Any,
    private val items: List<MergedDraft>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
