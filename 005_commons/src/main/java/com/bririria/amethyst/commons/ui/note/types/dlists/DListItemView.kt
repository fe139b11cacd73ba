package com.bririria.amethyst.commons.ui.note.types.dlists

/**
 * Everything a surface needs to render one decentralized-list item.
 * Pure data — no parsing happens at render time.
 *
 * @param title the item's title, or null.
 * @param summary the item's summary, or null.
 * @param image the image URL, or null.
 * @param link the link URL, or null.
 * @param facts the fact lines to show, in order. May be empty.
 * @param missing names of declared fields with no present value; empty when
 *   every field has a value.
 */
data class DListItemView(
    val title: String?,
    val summary: String?,
    val image: String?,
    val link: String?,
    val facts: List<DListFact>,
    val missing: List<String>,
)
