package com.bririria.amethyst.commons.decentralizedLists

import com.bririria.quartz.nip01Core.core.Address

/**
 * The community coordinate a definition governs: the first of its pointers, other than its own
 * coordinate, that addresses a kind 39998 event; otherwise its own coordinate.
 */
fun communityCoordinateOf(
    headerCoordinate: String?,
    header: DListHeaderView,
): String? = header.pointers.firstOrNull { it != headerCoordinate && Address.parse(it)?.kind == 39998 } ?: headerCoordinate

/**
 * The addresses where a copy of the community definition may live, nearest first: the reader's own,
 * then the assistant's. Empty unless the community coordinate addresses a kind 39998 event.
 */
fun copyCandidates(
    community: String?,
    reader: String?,
    assistant: String?,
): List<Pair<DefinitionSource, Address>> {
    // A null or unparseable coordinate gives no candidates, as does any kind other than 39998.
    val address = community?.let { Address.parse(it) } ?: return emptyList()
    if (address.kind != 39998) return emptyList()
    return buildList {
        // A reader who authored the community definition gets no slot, since that address is the
        // community's own, not a copy.
        if (reader != null && reader != address.pubKeyHex) {
            add(DefinitionSource.PERSONAL to Address(address.kind, reader, address.dTag))
        }
        // Skipping an assistant equal to the reader keeps any address from appearing twice.
        if (assistant != null && assistant != reader && assistant != address.pubKeyHex) {
            add(DefinitionSource.ASSISTANT to Address(address.kind, assistant, address.dTag))
        }
    }
}

/**
 * The parts in which a copy differs from the community's definition: names, description, fields
 * (name, requirement and type), display hints and image, and links.
 */
fun differencesBetween(
    copy: DListHeaderView,
    community: DListHeaderView,
): List<DefinitionDifference> =
    buildList {
        if (copy.singular != community.singular || copy.plural != community.plural) add(DefinitionDifference.NAMES)
        // A null description and an empty one count as equal.
        if ((copy.description ?: "") != (community.description ?: "")) add(DefinitionDifference.DESCRIPTION)
        // Fields are compared in order, so the same declarations reordered still count as a FIELDS
        // difference.
        if (copy.fields.map { Triple(it.name, it.requirement, it.type) } != community.fields.map { Triple(it.name, it.requirement, it.type) }) {
            add(DefinitionDifference.FIELDS)
        }
        if (copy.hints != community.hints || copy.image != community.image) add(DefinitionDifference.DISPLAY)
        if (copy.links != community.links) add(DefinitionDifference.LINKS)
    }

/**
 * Resolves a concept's effective definition. A copy that points at the community coordinate wins,
 * then the community header, then the listed header.
 */
fun resolveConcept(
    listedCoordinate: String?,
    listed: DListHeaderView?,
    community: DListHeaderView?,
    copies: List<Pair<DefinitionSource, DListHeaderView?>>,
): ResolvedConcept? {
    // Resolve through the community coordinate so every screen reaches the same copy.
    val communityCoordinate = listed?.let { communityCoordinateOf(listedCoordinate, it) } ?: listedCoordinate
    // The first match in list order wins, so the caller's ordering of copies sets precedence;
    // entries with a null header never match.
    val copy = communityCoordinate?.let { id -> copies.firstOrNull { it.second?.pointsAt(id) == true } }
    if (copy != null) {
        // Non-null here because the match required pointsAt to return true.
        val governing = copy.second!!
        val differences = community?.let { differencesBetween(governing, it) } ?: emptyList()

        return ResolvedConcept(
            governing = governing,
            community = community,
            communityCoordinate = communityCoordinate,
            source = copy.first,
            agreement = if (community == null) {
                // With no community header there is nothing to compare against, so this is UNKNOWN
                // rather than AGREES.
                DefinitionAgreement.UNKNOWN
            } else if (differences.isEmpty()) {
                DefinitionAgreement.AGREES
            } else {
                DefinitionAgreement.DIFFERS
            },
            differences = differences,
        )
    }
    if (community != null) {
        return ResolvedConcept(
            governing = community,
            community = community,
            communityCoordinate = communityCoordinate,
            source = DefinitionSource.COMMUNITY,
            agreement = DefinitionAgreement.NO_LOCAL_COPY,
            differences = emptyList(),
        )
    }
    if (listed != null) {
        return ResolvedConcept(
            governing = listed,
            community = null,
            communityCoordinate = communityCoordinate,
            source = DefinitionSource.LISTED,
            agreement = DefinitionAgreement.UNKNOWN,
            differences = emptyList(),
        )
    }
    // Reached only when there is no matching copy, no community header and no listed header.
    return null
}
