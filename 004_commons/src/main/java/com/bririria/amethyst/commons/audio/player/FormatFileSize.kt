/*
 * Formats a byte count as a short size text with one decimal, in units of 1024.
 */
package com.bririria.amethyst.commons.audio.player

import java.util.Locale

/** [bytes] for people: "512 B", "1.2 KB", "3.4 MB", "1.1 GB" (powers of 1024). */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // For example, 1,572,864 bytes is 1536.0 KB, then 1.5 MB. The unit stops at TB however large
    // the value.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}
