/*
 * Tracks a download's byte count against an optional total and renders it as a fraction and a
 * label in decimal units.
 */
package com.bririria.amethyst.commons.napplet

/** How much of a napplet's download has arrived; [total] is null when the server gave no length. */
data class NappletDownloadProgress(
    val bytes: Long,
    val total: Long?,
) {
    /** 0..1 when the total is known. */
    val fraction: Float?
        get() = total?.takeIf { it > 0 }?.let { (bytes.toFloat() / it).coerceIn(0f, 1f) }

    /** "1.2 MB of 3.4 MB", or only what arrived when the total is unknown. */
    fun label(): String = total?.let { "${size(bytes)} of ${size(it)}" } ?: size(bytes)

    /**
     * Uses decimal units: 1_234_567 gives 1.2 MB, 1_500 gives 2 kB and 999 gives 999 B.
     */
    private fun size(n: Long): String =
        when {
            n >= 1_000_000 -> "%.1f MB".format(n / 1_000_000.0)
            n >= 1_000 -> "%.0f kB".format(n / 1_000.0)
            else -> "$n B"
        }
}
