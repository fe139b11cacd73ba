/*
 * Declares the video step that runs before upload. Callers check available, may probe a source,
 * then compress it or convert a GIF while receiving progress. They get back either a new file or
 * the original, with notices to show the user.
 */
package com.bririria.amethyst.commons.service.upload.video

import com.bririria.amethyst.commons.notices.UserNotice
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.video.VideoInfo
import java.io.File

/** Compresses videos before they are uploaded; [available] is false when the machine can't (no ffmpeg). */
interface VideoCompressor {
    val available: Boolean

    /**
     * May answer null instead of a VideoInfo, so callers must handle a source that yields none.
     */
    suspend fun probe(source: File): VideoInfo?

    suspend fun compress(
        source: File,
        quality: CompressorQuality,
        useH265: Boolean,
        onProgress: (Double) -> Unit,
    ): VideoCompressionResult

    /**
     * Reports through the same VideoCompressionResult as compress, so callers handle both paths
     * alike.
     */
    suspend fun convertGif(
        source: File,
        onProgress: (Double) -> Unit,
    ): VideoCompressionResult

    /** A copy of [source] without its metadata, or null when it can't be made. */
    suspend fun strip(source: File): File?
}

/** What a compression gave: a smaller [Compressed] file, or the [Original] (with a stripped copy when one was made). */
sealed interface VideoCompressionResult {
    /**
     * Both outcomes carry notices, empty by default, so a caller can show them without checking
     * which case it got.
     */
    val notices: List<UserNotice>

    class Compressed(
        val file: File,
        override val notices: List<UserNotice> = emptyList(),
    ) : VideoCompressionResult

    class Original(
        val strippedFile: File?,
        override val notices: List<UserNotice> = emptyList(),
    ) : VideoCompressionResult
}
