package com.bririria.amethyst.commons.decentralizedLists

/**
 * One event rendered with a list's view: the fields the definition shows, its image
 * shape, its link, a media player for audio/video, a map pin for any geohashed
 * field, plus the fields that couldn't be shown and the additional fields.
 */
data class DListItemView(
    val defined: Boolean,
    val title: String?,
    val summary: String?,
    val image: String?,
    val imageShape: DListImageShape = DListImageShape.ROUND,
    val link: DListLink?,
    val media: DListMedia? = null,
    val location: DListLocation? = null,
    val facts: List<DListFact>,
    val moreFields: List<DListFact> = emptyList(),
    val undeclared: List<DListFact> = emptyList(),
    val missing: List<String>,
    /** Field ids the view actually rendered somewhere — values the renderer already
     *  shows itself (a title, image, the body) must not be repeated below. */
    val usedFields: Set<String> = emptySet(),
)
