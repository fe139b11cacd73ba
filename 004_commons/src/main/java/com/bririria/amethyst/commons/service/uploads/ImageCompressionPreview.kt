package com.bririria.amethyst.commons.service.uploads

/** A picture's size: pixels (when the file decodes) and bytes. */
data class ImageFileStats(
    val width: Int?,
    val height: Int?,
    val bytes: Long?,
)

/** What a preset does to a picture: the [original]'s and the [compressed] copy's sizes, and the copy's file. */
class ImageCompressionPreview(
    val original: ImageFileStats?,
    val compressed: ImageFileStats?,
    val compressedUri: MediaUri?,
)
