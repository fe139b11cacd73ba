package com.bririria.amethyst.commons.decentralizedLists

/**
 * Where two [DListDefinition]s actually differ. No single element means "changed":
 * each difference names the part rather than returning a yes/no.
 */
enum class DefinitionDifference {
    /**
     * Each value names one differing part; several can apply together.
     */
    NAMES,
    DESCRIPTION,
    FIELDS,
    DISPLAY,
    LINKS,
}
