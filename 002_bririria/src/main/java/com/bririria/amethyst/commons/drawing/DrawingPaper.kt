package com.bririria.amethyst.commons.drawing

/**
 * A drawing surface for [DrawingBackground.Paper]: page color, aspect,
 * and which ruling the paper carries.
 *
 * @property background page color (ARGB; opaque)
 * @property aspect width ÷ height
 * @property pattern the paper's ruling (see [PaperPattern])
 */
enum class DrawingPaper(
    val background: Int,
    val aspect: Float,
    val pattern: PaperPattern,
) {
    /**
     * Aspect is width ÷ height: 1.25 on a 1000 px wide canvas gives 800 px tall. Sticky notes are
     * square.
     */
    PLAIN(background = 0xFFFFFFFF.toInt(), aspect = 1.25f, pattern = PaperPattern.PLAIN),
    STICKY_YELLOW(background = 0xFFFFE46B.toInt(), aspect = 1f, pattern = PaperPattern.GLUE_STRIP),
    STICKY_PINK(background = 0xFFFFA9CB.toInt(), aspect = 1f, pattern = PaperPattern.GLUE_STRIP),
    STICKY_MINT(background = 0xFFA9ECC6.toInt(), aspect = 1f, pattern = PaperPattern.GLUE_STRIP),
    STICKY_SKY(background = 0xFFA7D6FF.toInt(), aspect = 1f, pattern = PaperPattern.GLUE_STRIP),
    NOTEBOOK(background = 0xFFFBF8EF.toInt(), aspect = 1.25f, pattern = PaperPattern.LINED),
    GRID(background = 0xFFFCFCFA.toInt(), aspect = 1.25f, pattern = PaperPattern.GRID),
    DOTS(background = 0xFFFBF8EF.toInt(), aspect = 1.25f, pattern = PaperPattern.DOTS),
    CHALKBOARD(background = 0xFF1F2B25.toInt(), aspect = 1.25f, pattern = PaperPattern.CHALKBOARD),
    ;

    /** Dark papers (chalkboard) get light default ink. */
    val isDark: Boolean get() = this == CHALKBOARD
}
