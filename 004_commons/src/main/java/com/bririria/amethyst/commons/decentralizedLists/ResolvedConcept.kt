package com.bririria.amethyst.commons.decentralizedLists

/**
 * A resolved concept: the governing header ([DListHeaderView]) plus, when mapped to a community
 * concept, that community's header and coordinate, with the definition source, agreement and
 * differences. For a plain source `community`/`communityCoordinate` are null.
 */
data class ResolvedConcept(
    val governing: DListHeaderView,
    val community: DListHeaderView?,
    val communityCoordinate: String?,
    val source: DefinitionSource,
    val agreement: DefinitionAgreement,
    val differences: List<DefinitionDifference>,
)
