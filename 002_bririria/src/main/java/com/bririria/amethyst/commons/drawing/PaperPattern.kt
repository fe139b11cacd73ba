package com.bririria.amethyst.commons.drawing

/** The background a drawing renders on. */
enum class PaperPattern {
    /**
     * Reordering entries changes their ordinals and the order of entries.
     */
    PLAIN,

    GLUE_STRIP,

    LINED,

    GRID,

    DOTS,

    CHALKBOARD,
}
