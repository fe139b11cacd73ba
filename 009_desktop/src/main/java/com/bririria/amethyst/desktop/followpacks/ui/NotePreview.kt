/*
 * Plain data for one note preview; the image URL and all author fields may be null.
 */
package com.bririria.amethyst.desktop.followpacks.ui

data class NotePreview(
    val id: String,
    val pubKey: String,
    val createdAt: Long,
    val content: String,
    val imageUrl: String?,
    val authorName: String?,
    val authorNip05: String?,
    val authorAvatarUrl: String?,
)
