/*
 * Only detects coded text. A string of selectors alone, or an emoji with a single selector, is
 * rejected.
 */
package com.bririria.amethyst.commons.emojicoder

/**
 * Text hidden in an emoji: each byte becomes a Unicode variation selector (U+FE00-FE0F for 0-15,
 * U+E0100-E01EF for 16-255) after one visible character.
 */
object EmojiCoder {
    /**
     * Two ranges: 16 selectors, then 240 more.
     */
    private fun isSelector(codePoint: Int) = codePoint in 0xFE00..0xFE0F || codePoint in 0xE0100..0xE01EF

    /** True when [text] is one character carrying at least two selectors, as no plain emoji does. */
    fun isCoded(text: String): Boolean {
        val points = text.codePoints().toArray()
        // For example, an emoji plus two selectors is three code points and passes.
        return points.size >= 3 && !isSelector(points[0]) && points.drop(1).all(::isSelector)
    }
}
