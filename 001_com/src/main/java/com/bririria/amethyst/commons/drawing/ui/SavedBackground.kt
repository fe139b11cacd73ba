package com.bririria.amethyst.commons.drawing.ui

import okio.Path

/** A background picture kept in the [com.bririria.amethyst.commons.drawing.DrawingBackgroundStore], by its file. */
data class SavedBackground(
    val path: Path,
)
