package com.bririria.amethyst.commons.drawing

/**
 * The freehand tools of the drawing editor.
 */
enum class DrawingTool {
    BRUSH,

    PENCIL,

    SPRAY,

    /**
     * Picking a color switches away from this tool to BRUSH.
     */
    ERASER,
}
