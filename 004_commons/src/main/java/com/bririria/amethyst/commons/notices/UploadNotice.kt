package com.bririria.amethyst.commons.notices

/** Notices of a media upload's compression step. */
sealed interface UploadNotice : UserNotice {
    /** H.265 was asked for, but the machine's ffmpeg has no HEVC encoder: the video is H.264. */
    data object HevcUnavailable : UploadNotice

    /** The compressed video was not smaller, so the original is sent. */
    data object CompressionNotSmaller : UploadNotice

    /** The source is HDR; the compressed copy is 8-bit SDR. */
    data object HdrSource : UploadNotice

    /** Every encoder failed; [reason] is the last error ffmpeg gave. */
    data class VideoCompressionFailed(
        val reason: String?,
    ) : UploadNotice
}
