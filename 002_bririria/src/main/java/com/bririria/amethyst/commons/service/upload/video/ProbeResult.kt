/*
 * Turns ffprobe's JSON for a video's first stream into a ProbeResult, and supplies the default
 * probe and encoder-listing functions used when processing video. defaultProbe runs ffprobe
 * through FfmpegProcesses.captureStdout with matching arguments and hands the output to parse; a
 * failure at any step yields null.
 */
package com.bririria.amethyst.commons.service.upload.video

import com.bririria.amethyst.commons.service.uploads.video.VideoInfo
import com.bririria.amethyst.commons.service.uploads.video.VideoResolution
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** What ffprobe tells of a video: its size and frame rate, its length, and whether it is HDR. */
class ProbeResult(
    val info: VideoInfo,
    val durationSeconds: Double?,
    val isHdr: Boolean,
) {
    companion object {
        /** Reads `ffprobe -of json -show_entries stream=width,height,avg_frame_rate,color_transfer:format=duration` output. */
        fun parse(json: String): ProbeResult? {
            // Anything that is not a JSON object, or lacks a first stream or a numeric width or
            // height, yields null.
            val root = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
            val stream = root["streams"]?.jsonArray?.firstOrNull()?.jsonObject ?: return null
            val width = stream.int("width") ?: return null
            val height = stream.int("height") ?: return null
            // The rate is a fraction, so 30000/1001 gives about 29.97. A missing value, an
            // unparsable part or a zero denominator falls back to 30.
            val rate = stream.string("avg_frame_rate")?.split('/')?.mapNotNull { it.toFloatOrNull() }
            val framerate = if (rate?.size == 2 && rate[1] > 0f) rate[0] / rate[1] else 30f
            // Only the PQ and HLG transfer names count as HDR.
            val transfer = stream.string("color_transfer")
            return ProbeResult(
                info = VideoInfo(VideoResolution(width, height), framerate),
                durationSeconds = root["format"]?.jsonObject?.string("duration")?.toDoubleOrNull(),
                isHdr = transfer == "smpte2084" || transfer == "arib-std-b67",
            )
        }

        /**
         * content returns numbers as text too, so a width of 1920 reads as 1920 in text and int
         * parses it.
         */
        private fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.content

        private fun JsonObject.int(name: String): Int? = string(name)?.toIntOrNull()
    }
}

/** The encoders of an ffmpeg program, listed once per program. */
fun defaultEncoders(): suspend (String) -> Set<String> = { ffmpeg -> FfmpegEncoders.listAvailable(ffmpeg) }

/** Probes a video with the ffprobe beside [locator]'s ffmpeg; null without ffprobe or when it fails. */
fun defaultProbe(locator: FfmpegLocator): suspend (File) -> ProbeResult? =
    { source ->
        locator.ffprobe?.let { ffprobe ->
            val args =
                listOf(ffprobe, "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height,avg_frame_rate,color_transfer:format=duration", "-of", "json", source.absolutePath)
            // The arguments limit output to the first video stream. The probe is stopped after ten
            // seconds without output, and a missing ffprobe skips the run and gives null.
            FfmpegProcesses.captureStdout(args, 10_000, "FfmpegProbe", "Probing ${source.name}")?.let { ProbeResult.parse(it) }
        }
    }
