package com.bririria.amethyst.commons.decentralizedLists

/** Whether a pointer's definition matches the one this reader already trusts. */
enum class DefinitionAgreement {
    /**
     * AGREES and DIFFERS compare a resolved pointer against a held local copy.
     */
    AGREES,
    DIFFERS,

    /** The pointer resolves and nothing is held locally to compare it against. */
    NO_LOCAL_COPY,

    /** Nothing here to compare — the pointer doesn't resolve yet. */
    UNKNOWN,
}
