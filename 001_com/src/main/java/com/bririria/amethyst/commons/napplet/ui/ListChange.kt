package com.bririria.amethyst.commons.napplet.ui

/** A one-line summary of what signing an event changes, and whether it removes enough to warn. */
data class ListChange(
    val summary: String,
    val removesRedFlag: Boolean,
)
