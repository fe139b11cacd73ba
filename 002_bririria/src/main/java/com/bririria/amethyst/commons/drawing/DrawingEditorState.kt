package com.bririria.amethyst.commons.drawing

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * All mutable state behind the drawing editor. Committed strokes live in a
 * [SnapshotStateList]; the in-progress stroke is published as a single
 * object plus an [activeVersion] counter that changes with every point
 * added to it.
 */
@Stable
class DrawingEditorState(initialBackground: DrawingBackground = DrawingBackground.Paper(DrawingPaper.PLAIN)) {
    var background by mutableStateOf(initialBackground)
        private set

    // --- brush settings (defaults for the next stroke) ---
    var tool by mutableStateOf(DrawingTool.BRUSH)
    var color by mutableIntStateOf(DEFAULT_COLOR)
    /**
     * MIN_WIDTH and MAX_WIDTH are not enforced here.
     */
    var width by mutableFloatStateOf(DEFAULT_WIDTH) // fraction of canvas width
    var mirror by mutableStateOf(false)

    // --- the document ---
    val strokes: SnapshotStateList<DrawingStroke> = mutableStateListOf()
    private val undone: SnapshotStateList<DrawingStroke> = mutableStateListOf()

    /** In-progress stroke, or null when nothing is being drawn. */
    var active by mutableStateOf<DrawingStroke?>(null)
        private set

    /** Bumps on every point added to the in-progress stroke. */
    var activeVersion by mutableIntStateOf(0)
        private set

    private var nextSeed = 1

    val canUndo: Boolean get() = strokes.isNotEmpty()
    val canRedo: Boolean get() = undone.isNotEmpty()
    val isEmpty: Boolean get() = strokes.isEmpty() && active == null

    fun begin(
        x: Float,
        y: Float,
        timeMs: Long,
        pressure: Float = DrawingStroke.NO_PRESSURE,
    ) {
        // Seeds count up from 1, so each stroke gets a distinct seed; a cancelled stroke still
        // uses one up.
        val stroke = DrawingStroke(tool, color, width, mirror, nextSeed++)
        stroke.add(x, y, timeMs, pressure)
        active = stroke
        // Readers keyed on the version see the new stroke even though only its points will change
        // from here on.
        activeVersion++
    }

    fun extend(
        x: Float,
        y: Float,
        timeMs: Long,
        pressure: Float = DrawingStroke.NO_PRESSURE,
    ) {
        val stroke = active ?: return
        stroke.add(x, y, timeMs, pressure)
        // The stroke is mutated in place and `active` keeps the same object, so this counter is
        // the only change observers are notified of.
        activeVersion++
    }

    fun end() {
        val stroke = active ?: return
        active = null
        strokes.add(stroke)
        // A newly finished stroke drops the redo history, as usual for undo stacks.
        undone.clear()
    }

    /** Drop the in-progress stroke without publishing it. */
    fun cancel() {
        // Redo history is left untouched, since nothing was committed.
        active = null
    }

    fun undo() {
        // No-op when there is nothing to undo. The in-progress stroke is not affected.
        undone.add(strokes.removeLastOrNull() ?: return)
    }

    fun redo() {
        strokes.add(undone.removeLastOrNull() ?: return)
    }

    fun clear() {
        // Drops redo history too, so a clear cannot be undone.
        active = null
        strokes.clear()
        undone.clear()
    }

    fun changeBackground(newBackground: DrawingBackground) {
        background = newBackground
        // swap the default ink between dark and light papers
        when {
            // Only the untouched default ink is swapped, so a user-picked color survives.
            // Non-paper backgrounds leave the color as it is.
            newBackground is DrawingBackground.Paper &&
                newBackground.paper.isDark &&
                color == DEFAULT_COLOR -> color = WHITE
            newBackground is DrawingBackground.Paper &&
                !newBackground.paper.isDark &&
                color == WHITE -> color = DEFAULT_COLOR
        }
    }

    fun pickColor(argb: Int) {
        color = argb
        // picking a color switches away from the eraser
        if (tool == DrawingTool.ERASER) tool = DrawingTool.BRUSH
    }

    companion object {
        const val DEFAULT_COLOR = 0xFF1D1B20.toInt() // near-black ink
        const val WHITE = 0xFFFFFFFF.toInt()
        const val DEFAULT_WIDTH = 0.02f
        const val MIN_WIDTH = 0.004f
        const val MAX_WIDTH = 0.12f
    }
}
