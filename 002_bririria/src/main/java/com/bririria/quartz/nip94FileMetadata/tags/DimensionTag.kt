package com.bririria.quartz.nip94FileMetadata.tags

/** A file's `dim` tag: its size in pixels. */
class DimensionTag(val width: Int, val height: Int)
