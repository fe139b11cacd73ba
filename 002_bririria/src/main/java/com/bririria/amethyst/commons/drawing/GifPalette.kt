package com.bririria.amethyst.commons.drawing

/**
 * A GIF-sized color table of at most 255 colors, with the last index reserved
 * to mean transparent. The estimator works in a 32k RGB555 bucket space and
 * median-cuts the used buckets into at most 255 boxes. A canvas that only
 * ever touches a handful of colors gets exactly those.
 *
 * Nearest-match is weighted toward green because it is the channel the eye
 * uses most for luminance, and cached per bucket.
 */
class GifPalette private constructor (
    val rgb: ByteArray,
    val size: Int,
    val dithers: Boolean,
) {
    // Nearest palette index per bucket, -1 until computed.
    private val nearest = ShortArray(BUCKETS) { -1 }

    /**
     * Maps an ARGB frame to palette indices: a direct lookup by default, an
     * ordered dither when the palette had to merge buckets.
     */
    fun indicesOf(argb: IntArray, width: Int): ByteArray {
        val out = ByteArray(argb.size)
        if (!dithers) {
            for (p in argb.indices) out[p] = indexOf(argb[p]).toByte()
            return out
        }
        for (p in argb.indices) {
            val x = p % width
            val y = p / width
            // 4x4 Bayer offsets, scaled to roughly ±4 around zero.
            val offset = BAYER[(y and 3) * 4 + (x and 3)]
            val r = (((argb[p] shr 16) and 0xFF) + offset).coerceIn(0, 255)
            val g = (((argb[p] shr 8) and 0xFF) + offset).coerceIn(0, 255)
            val b = ((argb[p] and 0xFF) + offset).coerceIn(0, 255)
            // Alpha is dropped here; the index depends on RGB only.
            out[p] = indexOf((r shl 16) or (g shl 8) or b).toByte()
        }
        return out
    }

    fun indexOf(argb: Int): Int {
        val bucket = bucketOf(argb)
        val cached = nearest[bucket]
        // Every color in a bucket shares the answer computed for the first color seen in that
        // bucket.
        if (cached >= 0) return cached.toInt()

        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        var best = 0
        var bestDistance = Int.MAX_VALUE
        for (c in 0 until size) {
            val dr = (rgb[c * 3].toInt() and 0xFF) - r
            val dg = (rgb[c * 3 + 1].toInt() and 0xFF) - g
            val db = (rgb[c * 3 + 2].toInt() and 0xFF) - b
            // The largest value is 9 * 255 * 255, which fits in an Int. Results are always below
            // size, so TRANSPARENT (255) never comes out of this method.
            val distance = 3 * dr * dr + 4 * dg * dg + 2 * db * db
            if (distance < bestDistance) {
                bestDistance = distance
                best = c
            }
        }
        nearest[bucket] = best.toShort()
        return best
    }

    /**
     * Accumulates colors across frames so one palette serves every frame.
     */
    class Builder {
        private val count = IntArray(BUCKETS)
        /**
         * Long sums: an Int would overflow after about 8.4M fully bright pixels in one bucket.
         */
        private val sumR = LongArray(BUCKETS)
        private val sumG = LongArray(BUCKETS)
        private val sumB = LongArray(BUCKETS)

        fun add(argb: IntArray): Builder {
            for (pixel in argb) {
                val bucket = bucketOf(pixel)
                count[bucket]++
                sumR[bucket] += (pixel shr 16) and 0xFF
                sumG[bucket] += (pixel shr 8) and 0xFF
                sumB[bucket] += pixel and 0xFF
            }
            return this
        }

        fun build(): GifPalette {
            val used = (0 until BUCKETS).filter { count[it] > 0 }
            // Few enough buckets: each one gets its own color; otherwise
            // they are merged by median cut.
            val groups = if (used.size <= MAX_COLORS) {
                used.map { listOf(it) }
            } else {
                medianCut(used, count)
            }

            // Room for all 256 GIF entries. Slots past groups.size, including TRANSPARENT, stay
            // zero.
            val rgb = ByteArray(768)
            groups.forEachIndexed { i, group ->
                var n = 0L
                var r = 0L
                var g = 0L
                var b = 0L
                for (bucket in group) {
                    n += count[bucket]
                    r += sumR[bucket]
                    g += sumG[bucket]
                    b += sumB[bucket]
                }
                // n is never 0, because every used bucket has count > 0. Each color is the mean of
                // the real pixels, not the bucket centre.
                rgb[i * 3] = (r / n).toInt().toByte()
                rgb[i * 3 + 1] = (g / n).toInt().toByte()
                rgb[i * 3 + 2] = (b / n).toInt().toByte()
            }
            // With no pixels added, groups is empty, and size 1 gives a single black entry, so
            // indexOf returns 0.
            return GifPalette(rgb, maxOf(1, groups.size), dithers = used.size > MAX_COLORS)
        }
    }

    companion object {
        const val TRANSPARENT = 255
        private const val MAX_COLORS = 255
        private const val BUCKETS = 32768

        private fun bucketOf(argb: Int) =
            (((argb shr 19) and 31) shl 10) or (((argb shr 11) and 31) shl 5) or ((argb shr 3) and 31)

        /**
         * Axis 0 is red, 1 is green and 2 is blue.
         */
        private fun channel(bucket: Int, axis: Int) = (bucket shr (10 - 5 * axis)) and 31

        private val BAYER = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)
            .map { ((it - 7.5f) * 0.6f).toInt() }
            .toIntArray()

        /** One-shot palette for a single frame. */
        fun from(argb: IntArray): GifPalette = Builder().add(argb).build()

        /**
         * Each step splits the box whose channel spans the widest range, at
         * the cut that halves its pixel count along that axis.
         */
        private fun medianCut(
            used: List<Int>,
            count: IntArray,
        ): List<List<Int>> {
            val groups = mutableListOf<List<Int>>(used)
            while (groups.size < MAX_COLORS) {
                var widest = -1
                var widestAxis = 0
                var widestRange = 0
                for ((index, group) in groups.withIndex()) {
                    // A box holding one bucket cannot be split. Distinct buckets always differ on
                    // some axis, so any larger box has a range above 0.
                    if (group.size < 2) continue
                    for (axis in 0..2) {
                        var lo = 31
                        var hi = 0
                        for (bucket in group) {
                            val v = channel(bucket, axis)
                            if (v < lo) lo = v
                            if (v > hi) hi = v
                        }
                        if (hi - lo > widestRange) {
                            widestRange = hi - lo
                            widest = index
                            widestAxis = axis
                        }
                    }
                }
                // Every box is a single bucket, so stop even if there are fewer than MAX_COLORS
                // boxes.
                if (widest < 0) break

                val sorted = groups[widest].sortedBy { channel(it, widestAxis) }
                val total = sorted.sumOf { count[it].toLong() }
                var seen = 0L
                var cut = 1
                for (i in sorted.indices) {
                    seen += count[sorted[i]]
                    if (seen >= total / 2) {
                        // Both halves stay non-empty. For sorted counts 1, 1 and 10, half is
                        // reached only at i = 2, so the cut is 3, which is clamped to 2.
                        cut = (i + 1).coerceIn(1, sorted.size - 1)
                        break
                    }
                }
                groups[widest] = sorted.subList(0, cut)
                groups += sorted.subList(cut, sorted.size)
            }
            return groups
        }
    }
}
