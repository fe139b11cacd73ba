/*
 * Checks the video compression rules and the ffmpeg command built from them. The first test calls
 * VideoCompressionRules, CompressionRule and VideoAwareSliderSteps directly. The second runs
 * FfmpegVideoCompressor with a fake runner and fixed encoders and probe, so only the arguments,
 * progress and notices are checked and no real ffmpeg runs.
 */
package com.bririria.amethyst.commons.uploads

import com.bririria.amethyst.commons.notices.UploadNotice
import com.bririria.amethyst.commons.service.upload.video.FfmpegLocator
import com.bririria.amethyst.commons.service.upload.video.FfmpegVideoCompressor
import com.bririria.amethyst.commons.service.upload.video.ProbeResult
import com.bririria.amethyst.commons.service.upload.video.ProcessOutcome
import com.bririria.amethyst.commons.service.upload.video.ProcessRunner
import com.bririria.amethyst.commons.service.upload.video.VideoCompressionResult
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.VideoAwareSliderSteps
import com.bririria.amethyst.commons.service.uploads.video.CompressionRule
import com.bririria.amethyst.commons.service.uploads.video.VideoCompressionRules
import com.bririria.amethyst.commons.service.uploads.video.VideoInfo
import com.bririria.amethyst.commons.service.uploads.video.VideoResolution
import com.bririria.amethyst.commons.service.uploads.video.VideoStandard
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VideoCompressionTest {
    @Test
    fun eachPresetCapsTheShortSideAndASmallerVideoKeepsItsOwn() {
        // The rule's numbers are the short-side cap and megabits per second: MEDIUM on a 2160p
        // video gives 720 and 2.5.
        assertEquals(CompressionRule(720, 2.5f), VideoCompressionRules.ruleFor(CompressorQuality.MEDIUM, VideoStandard.UHD_2160P))
        assertEquals(CompressionRule(480, 1.2f), VideoCompressionRules.ruleFor(CompressorQuality.HIGH, VideoStandard.SD_480P))
        // 1920 × 1072 is still classed as 1080p.
        assertEquals(VideoStandard.FHD_1080P, VideoResolution(1920, 1072).standard)
        assertNull(VideoCompressionRules.ruleFor(CompressorQuality.VERY_LOW, VideoStandard.FHD_1080P))
        // A 240p video is below LOW's target, so there is no rule and it keeps its own size.
        assertNull(VideoCompressionRules.ruleFor(CompressorQuality.LOW, VideoResolution(320, 240).standard))
        // 60 fps takes half again; HEVC 30 % less.
        assertEquals(7_500_000, CompressionRule(1080, 5f).getBitrateBps(60f, hevc = false))
        // 5 Mbit/s × 0.7 with HEVC = 3.5 Mbit/s.
        assertEquals(3_500_000, CompressionRule(1080, 5f).getBitrateBps(30f, hevc = true))
        // With a video, the slider skips the presets without a video target.
        val all = CompressorQuality.sliderSteps
        // VERY_LOW has no video rule, so it is dropped from the slider when a video is selected.
        assertEquals(listOf(CompressorQuality.LOW, CompressorQuality.MEDIUM, CompressorQuality.HIGH, CompressorQuality.UNCOMPRESSED), VideoAwareSliderSteps.stepsFor(all, true))
        // A slider left on VERY_LOW snaps to LOW.
        assertEquals(all.indexOf(CompressorQuality.LOW), VideoAwareSliderSteps.snapForVideo(all, all.indexOf(CompressorQuality.VERY_LOW)))
        // Displayed index 2 counts from LOW: LOW, MEDIUM, HIGH.
        assertEquals(all.indexOf(CompressorQuality.HIGH), VideoAwareSliderSteps.fromDisplayedIndex(all, 2, true))
    }

    @Test
    fun theEncodeRunsTheRulesBitrateAndScaleAndFallsBackFromHevc() {
        val folder = Files.createTempDirectory("ffmpeg").toFile()
        val source = folder.resolve("in.mov").apply { writeBytes(ByteArray(10_000)) }
        val runs = ArrayList<List<String>>()
        val runner =
            object : ProcessRunner {
                // Records each argument list, reports 5 s of output time, and writes 1000 bytes to
                // the output path, which is the last argument.
                override suspend fun run(
                    args: List<String>,
                    onLine: (String) -> Unit,
                    stallTimeoutMs: Long,
                ): ProcessOutcome {
                    runs.add(args)
                    onLine("out_time_us=5000000")
                    File(args.last()).writeBytes(ByteArray(1_000))
                    return ProcessOutcome(0, "")
                }
            }
        var progress = 0.0
        // Only libx264 is reported as available, and the probe says 3840 × 2160 at 30 fps lasting
        // 10 s.
        val compressor =
            FfmpegVideoCompressor(
                locator = FfmpegLocator("/usr/bin/ffmpeg"),
                encoders = { setOf("libx264") },
                probe = { ProbeResult(VideoInfo(VideoResolution(3840, 2160), 30f), 10.0, isHdr = false) },
                runner = runner,
                tempFile = { File.createTempFile("out", ".mp4", folder) },
            )
        // H.265 is asked for, but no HEVC encoder is available.
        val result = runBlocking { compressor.compress(source, CompressorQuality.MEDIUM, useH265 = true) { progress = it } }
        assertIs<VideoCompressionResult.Compressed>(result)
        // The fallback to H.264 is reported as a notice instead of failing.
        assertEquals(listOf(UploadNotice.HevcUnavailable), result.notices)
        // 5 s of output out of a 10 s video is 0.5.
        assertEquals(0.5, progress)
        val args = runs.single()
        assertEquals(listOf("/usr/bin/ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-y", "-i", source.absolutePath), args.take(8))
        fun after(flag: String) = args[args.indexOf(flag) + 1]
        assertEquals("libx264", after("-c:v"))
        // MEDIUM on 2160p gives 2.5 Mbit/s, and the buffer is twice that.
        assertEquals("2500000", after("-b:v"))
        assertEquals("5000000", after("-bufsize"))
        // The scale filter caps both sides at 720 without enlarging a smaller one.
        assertTrue("min(720,iw)" in after("-vf") && "min(720,ih)" in after("-vf"), after("-vf"))
        // The file written by the run is the one returned in the result.
        assertEquals(result.file.path, args.last())
    }
}
