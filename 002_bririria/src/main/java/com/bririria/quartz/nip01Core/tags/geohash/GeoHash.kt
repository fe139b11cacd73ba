/*
 * Converts coordinates to and from geohash strings by repeatedly halving the longitude and
 * latitude ranges, longitude first, five bits per character. decode returns the middle of the last
 * cell, so encoding then decoding gives a point near the input, not the input itself.
 */
package com.bririria.quartz.nip01Core.tags.geohash

/** Geohash encoding, for `g` tags: a place as a base-32 string, longer meaning more precise. */
object GeoHash {
    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    /** The geohash of [latitude], [longitude] with [precision] characters. */
    fun encode(
        latitude: Double,
        longitude: Double,
        precision: Int,
    ): String {
        var latMin = -90.0
        var latMax = 90.0
        var lonMin = -180.0
        var lonMax = 180.0
        val sb = StringBuilder(precision)
        var evenBit = true
        var bit = 0
        var ch = 0
        // evenBit carries across characters, so the longitude/latitude alternation never restarts.
        // For (0, 0) the first five choices are 1,1,0,0,0, so ch is 24, which gives 's'.
        while (sb.length < precision) {
            if (evenBit) {
                val mid = (lonMin + lonMax) / 2
                // A point exactly on a midpoint goes to the upper half.
                if (longitude >= mid) {
                    ch = ch * 2 + 1
                    lonMin = mid
                } else {
                    ch *= 2
                    lonMax = mid
                }
            } else {
                val mid = (latMin + latMax) / 2
                if (latitude >= mid) {
                    ch = ch * 2 + 1
                    latMin = mid
                } else {
                    ch *= 2
                    latMax = mid
                }
            }
            evenBit = !evenBit
            if (++bit == 5) {
                sb.append(BASE32[ch])
                bit = 0
                ch = 0
            }
        }
        return sb.toString()
    }

    /** The centre of the cell [geohash] names, as latitude and longitude; null when it holds a letter geohashes do not use. */
    fun decode(geohash: String): Pair<Double, Double>? {
        var latMin = -90.0
        var latMax = 90.0
        var lonMin = -180.0
        var lonMax = 180.0
        var evenBit = true
        for (c in geohash.lowercase()) {
            val value = BASE32.indexOf(c)
            // A character outside the alphabet gives null. Uppercase was folded first, and an
            // empty string gives the world centre (0.0, 0.0).
            if (value < 0) return null
            for (bit in 4 downTo 0) {
                val set = (value shr bit) and 1 == 1
                if (evenBit) {
                    if (set) lonMin = (lonMin + lonMax) / 2 else lonMax = (lonMin + lonMax) / 2
                } else {
                    if (set) latMin = (latMin + latMax) / 2 else latMax = (latMin + latMax) / 2
                }
                evenBit = !evenBit
            }
        }
        return (latMin + latMax) / 2 to (lonMin + lonMax) / 2
    }
}
