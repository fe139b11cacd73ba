/*
 * Runs the installed ffmpeg on a generated 1080p clip, compresses it through MediaUploader at
 * MEDIUM and probes the result. It then checks that the video upload controls ask for ffmpeg only
 * when the locator has no path.
 */
package com.bririria.amethyst.commons.uploads

import com.bririria.amethyst.commons.service.upload.video.FfmpegLocator
import com.bririria.amethyst.commons.service.upload.video.FfmpegVideoCompressor
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.service.uploads.MultiOrchestrator
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.VideoUploadControls
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Runs the machine's ffmpeg (Debian's package; .ci/run installs it). */
class FfmpegCompressionTest {
    @Test
    fun aShort1080pVideoIsCompressedTo720pAtMediumAndWithoutFfmpegTheSliderAsksForIt() {
        val locator = FfmpegLocator.default
        // The test cannot run without ffmpeg, so it fails with a clear message instead of
        // skipping.
        val ffmpeg = locator.ffmpeg ?: error("ffmpeg is not on the PATH")
        val folder = Files.createTempDirectory("video").toFile()
        val source = folder.resolve("clip.mp4")
        // One second of 1920 × 1080 test pattern at 30 fps with noise, encoded at 20 Mbit/s, so
        // the MEDIUM encode must come out smaller.
        val make =
            ProcessBuilder(ffmpeg, "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=1920x1080:rate=30,noise=alls=30:allf=t", "-t", "1", "-c:v", "libx264", "-b:v", "20M", source.path)
                .redirectErrorStream(true)
                .start()
        // On failure or timeout, the process output becomes the assertion message.
        assertTrue(make.waitFor(60, TimeUnit.SECONDS) && make.exitValue() == 0, make.inputStream.bufferedReader().readText())

        val uploader = MediaUploader(FfmpegVideoCompressor(locator))
        val video = SelectedMedia.ofFile(source)
        val prepared = runBlocking { uploader.prepare(video, CompressorQuality.MEDIUM) }
        // The compressed copy is a temporary file and must be smaller than the source.
        assertTrue(prepared.temporary && prepared.file.length() < source.length(), "${prepared.file.length()} ≥ ${source.length()}")
        val info = runBlocking { uploader.videoCompression.probe(prepared.file) }!!
        // MEDIUM caps the short side at 720: 1920 × 1080 becomes 1280 × 720.
        assertEquals(1280 to 720, info.resolution.width to info.resolution.height)

        val media = MultiOrchestrator(listOf(video))
        val position = CompressorQuality.defaultPosition
        // A locator with a null path means no ffmpeg, so the controls show they need it.
        assertTrue(VideoUploadControls(media, FfmpegVideoCompressor(FfmpegLocator(null)), position).needsFfmpeg)
        assertFalse(VideoUploadControls(media, uploader.videoCompression, position).needsFfmpeg)
    }
}
