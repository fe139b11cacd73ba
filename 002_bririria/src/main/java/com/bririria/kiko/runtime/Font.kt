/*
 * Builds a lookup from character code to glyph once. SHAPES supplies codes 32 to 95 in order,
 * lowercase letters reuse the capitals and EXTRA adds the remaining codes; every glyph is 3 pixels
 * wide with five rows.
 */
package com.bririria.kiko.runtime

/** The 3x5 pixel font, drawn 4 pixels apart on 6-pixel lines. */
object Font {
    class Glyph(val width: Int, val rows: IntArray)

    // Codes 32 to 95, one octal digit per row (a set bit is a pixel, the leftmost the highest).
    private const val SHAPES =
        "00000 22202 55000 57575 37672 51245 25253 22000 12221 42224 05250 02720 00024 00700 00002 11244 " +
            "75557 26227 71747 71317 55711 74717 74757 71111 75757 75711 02020 02024 12421 07070 42124 71302 " +
            "25543 75755 65656 34443 65556 74647 74644 34557 55755 72227 71152 55655 44447 57755 65555 25552 " +
            "75744 25563 75655 34716 72222 55557 55552 55775 55255 55222 71247 32223 44211 62226 25000 00007"

    // Codes 96 and 123 to 126.
    private val EXTRA = mapOf(96 to "42000", 123 to "32623", 124 to "22222", 125 to "62326", 126 to "03600")

    private val glyphs: Map<Int, Glyph> = buildMap {
        SHAPES.split(' ').forEachIndexed { i, s -> put(32 + i, glyphOf(s)) }
        // Lowercase letters draw as the capitals.
        for (c in 'a'..'z') put(c.code, getValue(c.code - 32))
        EXTRA.forEach { (code, s) -> put(code, glyphOf(s)) }
    }

    /**
     * Each digit, minus '0', becomes one row's bits.
     */
    private fun glyphOf(s: String) = Glyph(3, IntArray(5) { s[it] - '0' })

    /**
     * Codes without a shape, control codes included, give null.
     */
    fun glyph(code: Int): Glyph? = glyphs[code]
}
