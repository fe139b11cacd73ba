/*
 * Maps between slider positions over all presets and the shorter track shown while a video is
 * picked, and decides which video controls the upload screen shows. Usable presets are LOW,
 * MEDIUM, HIGH and UNCOMPRESSED, at positions 1, 2, 3 and 5 of all presets.
 */
package com.bririria.amethyst.commons.service.uploads

import com.bririria.amethyst.commons.service.uploads.video.VideoCompressionRules

/**
 * The slider's steps while a video is compressed: only the presets with a video target, and
 * UNCOMPRESSED. Positions are kept as indexes into all presets; the track shows the shorter list.
 */
object VideoAwareSliderSteps {
    private fun usableForVideo(quality: CompressorQuality) = quality == CompressorQuality.UNCOMPRESSED || VideoCompressionRules.hasVideoTarget(quality)

    fun stepsFor(
        all: List<CompressorQuality>,
        video: Boolean,
    ): List<CompressorQuality> = if (video) all.filter(::usableForVideo) else all

    /** [position], or the nearest preset a video can use (the lower one on a tie). */
    fun snapForVideo(
        all: List<CompressorQuality>,
        position: Int,
    ): Int {
        if (usableForVideo(all[position])) return position
        // Position 0 (VERY_LOW) snaps to 1 (LOW); position 4 (VERY_HIGH) is one step from both
        // HIGH (3) and UNCOMPRESSED (5), and minByOrNull keeps the first, giving 3.
        return all.indices.filter { usableForVideo(all[it]) }.minByOrNull { kotlin.math.abs(it - position) } ?: position
    }

    /**
     * Snaps first, so a position a video cannot use still maps to the track: position 4 snaps to
     * HIGH, index 2 of [LOW, MEDIUM, HIGH, UNCOMPRESSED].
     */
    fun toDisplayedIndex(
        all: List<CompressorQuality>,
        position: Int,
        video: Boolean,
    ): Int = if (video) stepsFor(all, true).indexOf(all[snapForVideo(all, position)]) else position

    /**
     * The reverse of toDisplayedIndex: displayed index 3 is UNCOMPRESSED, position 5 in all
     * presets.
     */
    fun fromDisplayedIndex(
        all: List<CompressorQuality>,
        displayed: Int,
        video: Boolean,
    ): Int = if (video) all.indexOf(stepsFor(all, true)[displayed]) else displayed
}

/** Whether the picked media hold a video the uploader will compress, or one that needs ffmpeg to be. */
class VideoUploadControls(
    media: MultiOrchestrator?,
    videoCompression: com.bririria.amethyst.commons.service.upload.video.VideoCompressor,
    position: Int,
) {
    private val hasVideo = media?.firstVideo() != null

    val compressesVideo: Boolean = hasVideo && videoCompression.available

    /**
     * The position is read through fromSlider, so it counts over all presets, not over the shorter
     * video track.
     */
    val needsFfmpeg: Boolean = hasVideo && !videoCompression.available && CompressorQuality.fromSlider(position) != CompressorQuality.UNCOMPRESSED
}
