package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable

/**
 * The resolution inputs for one value-set concept.
 *
 * @param governing the header of the governing list.
 * @param community the set's community-relative header, or `null` when there is none.
 * @param communityCoordinate the `<kind>:<author>:<d>` coordinate of the set's
 *   community-relative value list, or `null` when there is none.
 * @param source where the effective definition comes from.
 * @param agreement how the community and governing definitions agree.
 * @param differences the differences found between the definitions.
 */
@Immutable
data class ResolvedConcept(
    val governing: DListHeaderView,
    val community: DListHeaderView?,
    val communityCoordinate: String?,
    val source: DefinitionSource,
    val agreement: DefinitionAgreement,
    val differences: List<DefinitionDifference>,
)
