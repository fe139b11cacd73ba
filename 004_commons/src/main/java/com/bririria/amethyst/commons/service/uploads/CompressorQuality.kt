/*
 * Lists the upload compression presets in slider order and turns slider positions into presets.
 */
package com.bririria.amethyst.commons.service.uploads

/**
 * How much an upload is compressed, from the slider: still images are scaled down to
 * [imageMaxDimension] on their long edge and saved as JPEG at [jpegQuality]; videos follow
 * [VideoCompressionRules][com.bririria.amethyst.commons.service.uploads.video.VideoCompressionRules].
 */
enum class CompressorQuality(
    val imageMaxDimension: Int?,
    val jpegQuality: Float,
) {
    VERY_LOW(640, 0.5f),
    LOW(1024, 0.6f),
    MEDIUM(1600, 0.75f),
    HIGH(2560, 0.85f),
    VERY_HIGH(4096, 0.92f),
    /**
     * A null dimension makes MediaUploader skip picture compression entirely.
     */
    UNCOMPRESSED(null, 1f),
    ;

    companion object {
        /** The slider's steps, left to right. */
        val sliderSteps: List<CompressorQuality> = entries.toList()

        /** Where the slider starts. */
        val DEFAULT = MEDIUM

        /**
         * The index of MEDIUM in the slider steps, which is 2.
         */
        val defaultPosition: Int get() = sliderSteps.indexOf(DEFAULT)

        /**
         * Out-of-range positions are clamped to the ends: -1 gives VERY_LOW and 9 gives
         * UNCOMPRESSED.
         */
        fun fromSlider(position: Int): CompressorQuality = sliderSteps[position.coerceIn(0, sliderSteps.lastIndex)]
    }
}
