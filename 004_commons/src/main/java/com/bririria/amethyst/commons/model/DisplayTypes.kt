/*
 * Two display settings, each an enum with two values: how much the app shows, and how a note is
 * laid out.
 */
package com.bririria.amethyst.commons.model

/** How much the app shows: everything, or the lighter performance set (no robohash pictures, fewer effects). */
enum class FeatureSetType {
    COMPLETE,
    PERFORMANCE,
}

/** How a note is laid out: the author's picture in a column beside it, or full width with media edge to edge. */
enum class NoteLayoutType {
    AUTHOR_COLUMN,
    EDGE_TO_EDGE,
}
