package com.bririria.amethyst.commons.ui.note.types.dlists

/**
 * One renderable fact line on a decentralized-list item.
 *
 * @property field the name of the field this fact belongs to.
 * @property label a label to show before [value], or null to show the bare [value].
 * @property value the text to display.
 * @property extra the number of values collapsed into [value].
 * @property href a URL to open for this fact, or null when it is plain text.
 */
data class DListFact(
    val field: String,
    val label: String?,
    val value: String,
    val extra: Int,
    val href: String?,
)
