package com.bririria.amethyst.desktop.ui.scheduledposts

/**
 * One note draft in the drafts list, under its [dTag]: its text, when it was last changed (seconds),
 * and whether it came from a draft published to relays rather than only the local store.
 */
data class MergedDraft(
    val dTag: String,
    val content: String,
    val updatedAt: Long,
    val isPublished: Boolean,
)
