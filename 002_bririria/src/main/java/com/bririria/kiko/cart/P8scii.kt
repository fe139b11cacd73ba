/*
 * Maps host Unicode text to one-byte console characters by walking code points, so a glyph beyond
 * the 16-bit range, stored as two chars, is looked up as one string. For example, "⬅️1" gives char
 * 139 then '1', with the variation selector dropped.
 */
package com.bririria.kiko.cart

/** The console's one-byte character set. */
object P8scii {
    /** The button glyphs and the heart as the host writes them, and their codes. */
    private val GLYPHS = mapOf(
        "⬇" to 131, "♥" to 135, "⬅" to 139, "🅾" to 142, "➡" to 145, "⬆" to 148, "❎" to 151,
    )

    /**
     * Host text to the console's characters: ASCII stays, the glyphs above become their codes,
     * emoji variation selectors are dropped and anything else reads as `?`.
     */
    fun fromUnicode(text: String): String {
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val s = String(Character.toChars(cp))
            i += s.length
            when {
                cp < 0x80 -> sb.append(cp.toChar())
                cp == 0xFE0F -> {}
                else -> sb.append((GLYPHS[s] ?: '?'.code).toChar())
            }
        }
        return sb.toString()
    }
}
