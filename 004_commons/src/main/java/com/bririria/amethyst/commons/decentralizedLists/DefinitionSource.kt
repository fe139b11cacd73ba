package com.bririria.amethyst.commons.decentralizedLists

/** Where a definition came from. */
enum class DefinitionSource {
    /** The definition this reader holds for themselves. */
    PERSONAL,

    /** Composed by an assistant. */
    ASSISTANT,

    /** Shared by another member and pointed at by this namespace. */
    COMMUNITY,

    /** Made newly visible by another namespace pointing at it. */
    LISTED,
}
