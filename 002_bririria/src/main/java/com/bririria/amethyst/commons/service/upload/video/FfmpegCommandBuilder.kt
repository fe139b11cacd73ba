package com.bririria.amethyst.commons.service.upload.video

import java.io.File

/**
 * Translates a video request into an ffmpeg argv. Nothing here touches a process or the
 * filesystem.
 */
object FfmpegCommandBuilder {
    private val STRIP_METADATA = listOf("-map_metadata", "-1", "-map_metadata:s", "-1")

    /**
     * Bakes SAR into the width so pixels become square, then, when shortSide is given, scales so
     * the short side is at most shortSide while keeping the aspect ratio. trunc(...)*2 and -2 keep
     * both dimensions even.
     */
    fun scaleFilter(shortSide: Int?): String =
        if (shortSide == null) {
            "scale=trunc(iw*sar/2)*2:trunc(ih/2)*2,setsar=1"
        } else {
            "scale=trunc(iw*sar/2)*2:ih,setsar=1," +
                "scale='if(gt(iw,ih),-2,trunc(min($shortSide,iw)/2)*2)':" +
                "'if(gt(iw,ih),trunc(min($shortSide,ih)/2)*2,-2)'"
        }

    /**
     * Re-encodes only the first video stream and the optional first audio stream, dropping
     * subtitles, data streams and chapters, then strips every stream's metadata. faststart moves
     * moov ahead of mdat. HEVC output is tagged hvc1.
     */
    fun encode(
        ffmpeg: String,
        input: File,
        output: File,
        encoder: String,
        bitrateBps: Int,
        shortSide: Int?,
    ): List<String> =
        buildList {
            addAll(prefix(ffmpeg, input))
            // The ? lets inputs with no audio stream still map; only the first video and first
            // audio stream are kept.
            addAll(listOf("-map", "0:v:0", "-map", "0:a:0?", "-sn", "-dn", "-map_chapters", "-1"))
            // -b:v equals -maxrate, capping the rate; bufsize is doubled as a Long, so
            // 1_500_000_000 bps gives 3000000000 rather than overflowing Int.
            addAll(listOf("-c:v", encoder, "-b:v", bitrateBps.toString(), "-maxrate", bitrateBps.toString(), "-bufsize", (2L * bitrateBps).toString()))
            addAll(listOf("-pix_fmt", "yuv420p", "-vf", scaleFilter(shortSide)))
            addAll(listOf("-c:a", "aac", "-b:a", "128k"))
            addAll(STRIP_METADATA)
            addAll(listOf("-movflags", "+faststart"))
            if (FfmpegEncoders.isHevc(encoder)) addAll(listOf("-tag:v", "hvc1"))
            // Progress goes to stdout as key=value lines; the output path stays last, after every
            // output option.
            addAll(listOf("-progress", "pipe:1", output.path))
        }

    /**
     * Stream-copies video and optional audio into a fresh MP4 without re-encoding, stripping
     * metadata and chapters.
     */
    fun remux(
        ffmpeg: String,
        input: File,
        output: File,
    ): List<String> =
        buildList {
            addAll(prefix(ffmpeg, input))
            addAll(listOf("-map", "0:v", "-map", "0:a?", "-dn", "-sn", "-c", "copy"))
            addAll(STRIP_METADATA)
            addAll(listOf("-map_chapters", "-1", "-movflags", "+faststart"))
            addAll(listOf("-progress", "pipe:1", output.path))
        }

    /**
     * -nostdin and -y keep ffmpeg from waiting on input, so an existing output is overwritten
     * without a prompt.
     */
    private fun prefix(
        ffmpeg: String,
        input: File,
    ) = listOf(ffmpeg, "-hide_banner", "-loglevel", "error", "-nostdin", "-y", "-i", input.absolutePath)
}
