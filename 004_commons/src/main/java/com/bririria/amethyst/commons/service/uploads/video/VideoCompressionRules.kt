/*
 * Picks the frame size and bitrate a video is compressed to for a preset, from the named standard
 * of the video.
 */
package com.bririria.amethyst.commons.service.uploads.video

import com.bririria.amethyst.commons.service.uploads.CompressorQuality

/** A video's target: its short side at most [shortSide] pixels, at [bitrateMbps] (H.264, 30 fps). */
data class CompressionRule(
    val shortSide: Int,
    val bitrateMbps: Float,
) {
    /** The video bitrate in bits per second: half again above 30 fps, and 30 % less for HEVC. */
    fun getBitrateBps(
        framerate: Float,
        hevc: Boolean,
    ): Int {
        // Only rates above 32 fps count as high, so 30 fps stays at 1× and 60 fps gets 1.5×.
        val fps = if (framerate > 32f) 1.5f else 1f
        val codec = if (hevc) 0.7f else 1f
        // E.g. 2.5 Mbps at 60 fps with HEVC: 2,500,000 × 1.5 × 0.7 = 2,625,000 bps.
        return (bitrateMbps * 1_000_000 * fps * codec).toInt()
    }
}

/**
 * Which target a preset gives a video of each standard: LOW caps the short side at 480, MEDIUM at
 * 720, HIGH at 1080; a smaller video keeps its size at its own standard's rate. VERY_LOW,
 * VERY_HIGH and UNCOMPRESSED have no video target, nor has a video under 360p.
 */
object VideoCompressionRules {
    private val caps = mapOf(CompressorQuality.LOW to VideoStandard.SD_480P, CompressorQuality.MEDIUM to VideoStandard.HD_720P, CompressorQuality.HIGH to VideoStandard.FHD_1080P)

    private val bitrates = mapOf(VideoStandard.SD_360P to 0.8f, VideoStandard.SD_480P to 1.2f, VideoStandard.HD_720P to 2.5f, VideoStandard.FHD_1080P to 5f)

    fun hasVideoTarget(quality: CompressorQuality): Boolean = quality in caps

    fun ruleFor(
        quality: CompressorQuality,
        standard: VideoStandard?,
    ): CompressionRule? {
        if (standard == null) return null
        val cap = caps[quality] ?: return null
        // Never scales up: a 480p video at HIGH keeps 480 at 1.2 Mbps, while a 4K video at MEDIUM
        // drops to 720 at 2.5 Mbps.
        val target = if (standard.shortSide < cap.shortSide) standard else cap
        // getValue cannot miss here, since target is a cap or a standard below one, and every
        // standard up to 1080p has a rate.
        return CompressionRule(target.shortSide, bitrates.getValue(target))
    }
}
