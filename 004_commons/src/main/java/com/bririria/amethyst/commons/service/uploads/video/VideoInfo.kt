/*
 * Holds what a video probe reports and sorts a frame size into a named standard by its short side,
 * whatever the orientation.
 */
package com.bririria.amethyst.commons.service.uploads.video

/** A video's frame size and rate, as a probe reads them. */
data class VideoInfo(
    val resolution: VideoResolution,
    val framerate: Float,
)

/** A frame size; [standard] is the named resolution its short side reaches. */
data class VideoResolution(
    val width: Int,
    val height: Int,
) {
    /**
     * Portrait 1080×1920 and landscape 1920×1080 both have a short side of 1080.
     */
    val shortSide: Int get() = minOf(width, height)

    val standard: VideoStandard? get() = VideoStandard.of(shortSide)
}

/** The named resolutions, by short side. */
enum class VideoStandard(
    val shortSide: Int,
    val label: String,
) {
    SD_360P(360, "360p"),
    SD_480P(480, "480p"),
    HD_720P(720, "720p"),
    FHD_1080P(1080, "1080p"),
    QHD_1440P(1440, "1440p"),
    UHD_2160P(2160, "4K"),
    ;

    /**
     * With the 95% margin, a short side of 1026 or more is 1080p and 1025 is 720p; below 342 there
     * is no standard.
     */
    companion object {
        /** The largest standard whose short side [shortSide] reaches (a little under counts: 1072 is 1080p); null below 360p. */
        fun of(shortSide: Int): VideoStandard? = entries.lastOrNull { shortSide >= it.shortSide * 0.95 }
    }
}
