/*
 * Computes a ThumbHash for a platform image. toThumbhash box-averages the pixels down to at most
 * 100 on the longer side. thumbHashOf then finds the alpha-weighted average colour and turns each
 * pixel into luminance and two colour differences. encodeChannel takes a low-frequency cosine
 * transform of each channel. Two headers pack the constant terms, scales and flags, and the
 * remaining terms follow as 4-bit values, two to a byte.
 */
package com.bririria.amethyst.commons.thumbhash

import com.bririria.amethyst.commons.blurhash.PlatformImage
import java.util.Base64
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt

/** The largest side ThumbHash encodes; larger images are averaged down to fit first. */
private const val MAX_SIDE = 100

/**
 * The image's ThumbHash, Base64-encoded: the average colour, the aspect ratio and a few low
 * frequencies of luminance, two colour-difference channels and alpha (when some pixel is not opaque).
 */
fun PlatformImage.toThumbhash(): String {
    // A 400x200 image gives scale 0.25 and a 100x50 grid. Smaller images keep their size because
    // scale is capped at 1.
    val scale = minOf(1.0, MAX_SIDE.toDouble() / max(width, height))
    val w = max(1, (width * scale).roundToInt())
    val h = max(1, (height * scale).roundToInt())
    // Box-average the source pixels that fall on each small pixel, channel by channel (0..1).
    val rgba = Array(4) { DoubleArray(w * h) }
    val counts = IntArray(w * h)
    for (y in 0 until height) {
        // Source rows map to target rows by integer division, clamped to h - 1. With height 200
        // and h 50, rows 0 to 3 all land on row 0.
        val ty = minOf(h - 1, y * h / height)
        for (x in 0 until width) {
            val t = ty * w + minOf(w - 1, x * w / width)
            // Pixels are read as row-major packed ints, with alpha in the top byte. ushr keeps
            // that byte from sign-extending.
            val p = pixels[y * width + x]
            rgba[0][t] += ((p shr 16) and 0xFF) / 255.0
            rgba[1][t] += ((p shr 8) and 0xFF) / 255.0
            rgba[2][t] += (p and 0xFF) / 255.0
            rgba[3][t] += ((p ushr 24) and 0xFF) / 255.0
            counts[t]++
        }
    }
    // Each sum becomes a mean. The guard leaves a cell with no samples at zero instead of dividing
    // by zero.
    for (c in rgba) for (i in c.indices) if (counts[i] > 0) c[i] /= counts[i]
    return Base64.getEncoder().encodeToString(thumbHashOf(w, h, rgba[0], rgba[1], rgba[2], rgba[3]))
}

/** The channel's DCT: the constant term, the varying terms scaled into 0..1, and their scale. */
private class Channel(
    val dc: Double,
    val ac: DoubleArray,
    val scale: Double,
)

/**
 * Computes DCT-II coefficients of values over the w-by-h grid, for the frequency pairs with cx/nx
 * + cy/ny < 1, in rows of cy. The (0,0) term is the channel mean and becomes dc. The others are
 * collected in order, and the largest magnitude among them becomes scale. Each of these terms is
 * mapped by 0.5 + 0.5 * f / scale, so -scale becomes 0 and +scale becomes 1.
 */
private fun encodeChannel(
    values: DoubleArray,
    w: Int,
    h: Int,
    nx: Int,
    ny: Int,
): Channel {
    var dc = 0.0
    val ac = ArrayList<Double>()
    var scale = 0.0
    val fx = DoubleArray(w)
    /**
     * With nx = ny = 3, the loop visits (0,0), (1,0), (2,0), (0,1), (1,1) and (0,2): six terms,
     * five of them ac.
     */
    for (cy in 0 until ny) {
        var cx = 0
        // Only the triangle of low frequencies is kept.
        while (cx * ny < nx * (ny - cy)) {
            // The x cosines depend only on cx, so they are computed once per frequency and reused
            // for every row.
            for (x in 0 until w) fx[x] = cos(PI / w * cx * (x + 0.5))
            var f = 0.0
            for (y in 0 until h) {
                val fy = cos(PI / h * cy * (y + 0.5))
                for (x in 0 until w) f += values[x + y * w] * fx[x] * fy
            }
            // Dividing by the pixel count makes the (0,0) term the plain mean of the channel.
            f /= (w * h).toDouble()
            if (cx > 0 || cy > 0) {
                ac += f
                scale = max(scale, abs(f))
            } else {
                dc = f
            }
            cx++
        }
    }
    /**
     * If every ac term is zero, scale stays 0 and the zero terms are kept as they are, avoiding a
     * division by zero.
     */
    val normalized = DoubleArray(ac.size) { if (scale > 0) 0.5 + 0.5 / scale * ac[it] else ac[it] }
    return Channel(dc, normalized, scale)
}

private fun thumbHashOf(
    w: Int,
    h: Int,
    r: DoubleArray,
    g: DoubleArray,
    b: DoubleArray,
    a: DoubleArray,
): ByteArray {
    // Colours are weighted by alpha, so transparent pixels do not pull the average. If the total
    // alpha is 0, the average colour stays black.
    val n = w * h
    var avgR = 0.0
    var avgG = 0.0
    var avgB = 0.0
    var avgA = 0.0
    for (i in 0 until n) {
        avgR += a[i] * r[i]
        avgG += a[i] * g[i]
        avgB += a[i] * b[i]
        avgA += a[i]
    }
    if (avgA > 0) {
        avgR /= avgA
        avgG /= avgA
        avgB /= avgA
    }
    // avgA is still the unnormalised sum of alpha here. It equals n only when every pixel is fully
    // opaque, so any transparency sets hasAlpha.
    val hasAlpha = avgA < n
    // Fewer luminance terms when alpha takes room.
    val limit = if (hasAlpha) 5 else 7
    // The luminance grid follows the aspect ratio. A 100x50 image without alpha gets lx 7 and ly
    // 4, since 3.5 rounds up.
    val lx = max(1, (limit.toDouble() * w / max(w, h)).roundToInt())
    val ly = max(1, (limit.toDouble() * h / max(w, h)).roundToInt())
    val l = DoubleArray(n)
    val p = DoubleArray(n)
    val q = DoubleArray(n)
    for (i in 0 until n) {
        // Composited over the average colour, then turned into luminance and two differences.
        val rr = avgR * (1 - a[i]) + a[i] * r[i]
        val gg = avgG * (1 - a[i]) + a[i] * g[i]
        val bb = avgB * (1 - a[i]) + a[i] * b[i]
        // l stays within 0..1, while p and q range over -1..1. That is why the header maps the dc
        // terms of p and q through 31.5 + 31.5 * x.
        l[i] = (rr + gg + bb) / 3
        p[i] = (rr + gg) / 2 - bb
        q[i] = rr - gg
    }
    // Luminance gets at least 3 terms on each axis even for very narrow images. Alpha, when
    // present, gets a 5x5 triangle.
    val lc = encodeChannel(l, w, h, max(3, lx), max(3, ly))
    val pc = encodeChannel(p, w, h, 3, 3)
    val qc = encodeChannel(q, w, h, 3, 3)
    val ac = if (hasAlpha) encodeChannel(a, w, h, 5, 5) else null

    val isLandscape = w > h
    // The first three bytes hold luminance dc in bits 0-5, p dc in 6-11, q dc in 12-17, luminance
    // scale in 18-22, and the alpha flag in bit 23.
    val header24 =
        (63 * lc.dc).roundToInt() or
            ((31.5 + 31.5 * pc.dc).roundToInt() shl 6) or
            ((31.5 + 31.5 * qc.dc).roundToInt() shl 12) or
            ((31 * lc.scale).roundToInt() shl 18) or
            ((if (hasAlpha) 1 else 0) shl 23)
    // The next two bytes hold the shorter side's luminance term count in bits 0-2, the p and q
    // scales in 3-8 and 9-14, and the landscape flag in bit 15.
    val header16 =
        (if (isLandscape) ly else lx) or
            ((63 * pc.scale).roundToInt() shl 3) or
            ((63 * qc.scale).roundToInt() shl 9) or
            ((if (isLandscape) 1 else 0) shl 15)
    val channels = listOfNotNull(lc, pc, qc, ac)
    // The alpha header takes byte 5, so the packed terms start one byte later when alpha is
    // present.
    val acStart = if (hasAlpha) 6 else 5
    val acCount = channels.sumOf { it.ac.size }
    // (acCount + 1) / 2 rounds up. An odd count leaves the high nibble of the last byte zero,
    // while a count of 20 takes exactly 10 bytes.
    val hash = ByteArray(acStart + (acCount + 1) / 2)
    hash[0] = header24.toByte()
    hash[1] = (header24 shr 8).toByte()
    hash[2] = (header24 shr 16).toByte()
    hash[3] = header16.toByte()
    hash[4] = (header16 shr 8).toByte()
    // Alpha dc goes in the low nibble and alpha scale in the high nibble, each quantised to 0..15.
    if (ac != null) hash[5] = ((15 * ac.dc).roundToInt() or ((15 * ac.scale).roundToInt() shl 4)).toByte()
    // Two 4-bit terms a byte, low nibble first.
    var index = 0
    for (channel in channels) {
        for (f in channel.ac) {
            // Even indexes fill the low nibble and odd ones shift by 4 into the high nibble. Index
            // 5, for example, lands in the high half of byte acStart + 2.
            val at = acStart + (index shr 1)
            hash[at] = (hash[at].toInt() or ((15 * f).roundToInt() shl ((index and 1) shl 2))).toByte()
            index++
        }
    }
    return hash
}
