package com.bririria.amethyst.commons.ui.screen

import com.bririria.amethyst.commons.model.NoteLayoutType

/**
 * Immutable snapshot of user-configurable display settings.
 * Provided via [LocalDisplaySettings].
 *
 * All derived values are computed as `val` properties (getters) so that
 * [copy] only needs the 4 real settings, and [equals] only compares those.
 */
data class DisplaySettings(
    val showProfilePictures: Boolean = true,
    val performanceMode: Boolean = false,
    val autoPlayVideos: Boolean = true,
    val noteLayout: NoteLayoutType = NoteLayoutType.AUTHOR_COLUMN,
) {
    /** When true, robohash avatars are loaded. */
    val loadRobohash: Boolean get() = !performanceMode

    /** True for every layout except the author column. */
    val fullWidthNotes: Boolean get() = noteLayout != NoteLayoutType.AUTHOR_COLUMN

    /** True when the edge-to-edge layout is selected. */
    val edgeToEdgeMedia: Boolean get() = noteLayout == NoteLayoutType.EDGE_TO_EDGE
}
