package com.bririria.amethyst.commons.service.upload.video

import java.util.concurrent.ConcurrentHashMap

/**
 * Names the encoders an ffmpeg build carries. Parsing and candidate selection are pure; only
 * [listAvailable] runs ffmpeg.
 */
object FfmpegEncoders {
    private const val TAG = "FfmpegEncoders"

    /** Encoders in order of preference. */
    val h264: List<String> = listOf("libx264", "h264_videotoolbox", "h264_nvenc", "h264_qsv", "h264_amf", "h264_mf", "libopenh264")
    val h265: List<String> = listOf("libx265", "hevc_videotoolbox", "hevc_nvenc", "hevc_qsv", "hevc_amf", "hevc_mf")

    /**
     * Six flag columns, then the name. The '------' rule kept by dropWhile fails this pattern and
     * yields nothing.
     */
    private val encoderLine = Regex("""^\s*[VAS][.F][.S][.X][.B][.D]\s+([A-Za-z0-9_]+)""")

    /** Available encoders per ffmpeg path. */
    private val cache = ConcurrentHashMap<String, Set<String>>()

    /**
     * `ffmpeg -encoders` writes `" V....D name  description"` rows; everything before the
     * `------` rule is legend and is skipped.
     */
    fun parseAvailable(encodersOutput: String): Set<String> =
        encodersOutput
            .lineSequence()
            .dropWhile { it.trim() != "------" }
            .mapNotNull { encoderLine.find(it)?.groupValues?.get(1) }
            .toSet()

    /**
     * The chain to try, in order: available H.265 encoders first when requested, then the
     * available H.264 encoders.
     */
    fun candidates(
        available: Set<String>,
        useH265: Boolean,
    ): List<String> = (if (useH265) h265.filter { it in available } else emptyList()) + h264.filter { it in available }

    /**
     * Only names in h265 count, so any other HEVC encoder gets no hvc1 tag.
     */
    fun isHevc(encoder: String): Boolean = encoder in h265

    /**
     * Only a successful listing is cached, so a failed run is retried on the next call.
     */
    suspend fun listAvailable(
        ffmpeg: String,
        stallTimeoutMs: Long = 5_000,
    ): Set<String> {
        // Lookup and put are separate, so concurrent first calls may each run ffmpeg; the later
        // put replaces the earlier.
        cache[ffmpeg]?.let {
            return it
        }
        val out = FfmpegProcesses.captureStdout(listOf(ffmpeg, "-hide_banner", "-encoders"), stallTimeoutMs, TAG, "Listing encoders of $ffmpeg")
        // A null result counts as failure; the empty set is returned but not cached.
        return if (out == null) {
            emptySet()
        } else {
            parseAvailable(out).also { cache[ffmpeg] = it }
        }
    }
}
