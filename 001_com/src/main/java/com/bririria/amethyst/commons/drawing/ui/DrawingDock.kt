/*
 * Builds the drawing editor around one DrawingEditorState. The dock's buttons change that state,
 * the canvas turns pointer gestures into strokes on it, and the paper sheet picks its background.
 * Export copies the strokes and background, renders them in a coroutine while a progress bar
 * shows, and then keeps the result together with the strokes and paper it was made from. That way
 * the replay and the file names stay tied to that export even as the drawing keeps changing. The
 * Job held in state allows only one export at a time.
 */
package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.drawing.DrawingBackground
import com.bririria.amethyst.commons.drawing.DrawingBackgroundStore
import com.bririria.amethyst.commons.drawing.DrawingEditorState
import com.bririria.amethyst.commons.drawing.DrawingStroke
import com.bririria.amethyst.commons.drawing.DrawingTool
import com.bririria.amethyst.commons.drawing.RenderedDrawing
import com.bririria.amethyst.commons.ui.components.rememberFileBytesAccess
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The inks offered by the dock: the default dark ink, white, then a few bright colours. */
private val INKS =
    listOf(
        DrawingEditorState.DEFAULT_COLOR,
        DrawingEditorState.WHITE,
        0xFFE53935.toInt(),
        0xFFFB8C00.toInt(),
        0xFFFDD835.toInt(),
        0xFF43A047.toInt(),
        0xFF1E88E5.toInt(),
        0xFF8E24AA.toInt(),
    )

/**
 * The dock reads this map with getValue, which throws for a missing key, so every DrawingTool
 * entry needs a label here.
 */
private val TOOL_NAMES =
    mapOf(
        DrawingTool.BRUSH to "Brush",
        DrawingTool.PENCIL to "Pencil",
        DrawingTool.SPRAY to "Spray",
        DrawingTool.ERASER to "Eraser",
    )

/**
 * The drawing editor: the [DrawingDock] over the canvas, the [PaperSheet] to choose the paper (its
 * pictures kept in [backgrounds]), and the export's progress, then its replay and the two files.
 */
@Composable
fun DrawingEditor(backgrounds: DrawingBackgroundStore?) {
    // The state is created once per composition, and the dock, canvas, paper sheet and export all
    // read and write this same instance.
    val state = remember { DrawingEditorState() }
    val picker = rememberPaperPicker(state, backgrounds)
    val files = rememberFileBytesAccess()
    val scope = rememberCoroutineScope()
    var paperOpen by remember { mutableStateOf(false) }
    // This is non-null while an export runs; it both selects the progress view and disables the
    // Export button.
    var export by remember { mutableStateOf<Job?>(null) }
    // The exporter reports progress here as a fraction for the progress bar, and the value is
    // reset to 0 at the start of each export.
    var progress by remember { mutableFloatStateOf(0f) }
    // The rendered output is paired with the stroke list it came from, so the replay shows exactly
    // the exported strokes and not later edits.
    var exported by remember { mutableStateOf<Pair<RenderedDrawing, List<DrawingStroke>>?>(null) }
    // The background of the last finished export is kept apart from state.background, so choosing
    // new paper afterwards does not change the result shown.
    var exportedOn by remember { mutableStateOf<DrawingBackground?>(null) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // onExport copies the stroke list and reads the background before launching, so
            // drawing during the render does not leak into it. For example, with 3 strokes on the
            // canvas, a fourth drawn mid-export is left out of this result.
            DrawingDock(
                state = state,
                exporting = export != null,
                onPaper = { paperOpen = true },
                onExport = {
                    val strokes = state.strokes.toList()
                    val background = state.background
                    progress = 0f
                    export =
                        scope.launch {
                            try {
                                // The progress callback writes Compose state, so the bar moves
                                // each time the exporter reports.
                                val rendered = DrawingExporter.export(background, strokes) { progress = it }
                                // Both result fields are set only after a render completes; a
                                // cancelled or failed export leaves the previous result showing.
                                exported = rendered to strokes
                                exportedOn = background
                            } finally {
                                // The finally block clears the job after success, failure or
                                // cancellation, which enables Export again and removes the
                                // progress view.
                                export = null
                            }
                        }
                },
            )
            // The paper takes whatever width is left; the 280 dp side column appears only during
            // an export or after one.
            Row(Modifier.weight(1f).fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
                    PaperFrame(state.background) { DrawingCanvas(state) }
                }
                // The delegated state is read into locals so that the null checks below can
                // smart-cast them.
                val job = export
                val result = exported
                val on = exportedOn
                // Progress takes precedence over results, so a running export hides the previous
                // result until it ends.
                if (job != null) {
                    Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Exporting…")
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        // Cancelling ends the job, and the finally block in onExport then clears
                        // export.
                        TextButton(onClick = { job.cancel() }) { Text("Cancel") }
                    }
                } else if (result != null && on != null) {
                    Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The replay uses the exported strokes on the paper they were exported
                        // with, not the current drawing.
                        ReplayPreview(on, result.second, Modifier.fillMaxWidth())
                        // The two output references are selectable, so the user can copy them.
                        SelectionContainer {
                            Column {
                                Text("GIF: ${result.first.gif}", style = MaterialTheme.typography.bodySmall)
                                Text("PNG: ${result.first.still}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        // The sheet is placed after the Column inside the Box, so it layers above the editor. An
        // added picture comes from a file chooser limited to images, and a null result adds
        // nothing.
        PaperSheet(
            visible = paperOpen,
            state = state,
            picker = picker,
            onAddPicture = { scope.launch { files.open(listOf("image/*"))?.let { picker.addPicture(it) } } },
            onDismiss = { paperOpen = false },
        )
    }
}

/** The editor's tools: tool, ink, width, mirror, undo, redo, clear, the paper and the export. */
@Composable
fun DrawingDock(
    state: DrawingEditorState,
    exporting: Boolean,
    onPaper: () -> Unit,
    onExport: () -> Unit,
) {
    Surface(tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            // The tool row scrolls sideways, so every button stays reachable in a narrow window.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (tool in DrawingTool.entries) {
                    // There is one chip per DrawingTool entry, and a chip is selected when its
                    // tool is the current one.
                    FilterChip(selected = state.tool == tool, onClick = { state.tool = tool }, label = { Text(TOOL_NAMES.getValue(tool)) })
                }
                FilterChip(selected = state.mirror, onClick = { state.mirror = !state.mirror }, label = { Text("Mirror") })
                // UndoCallback and RedoCallback are fresh objects on each recomposition; each one
                // only calls undo or redo on state, and each button is gated by canUndo or
                // canRedo.
                TextButton(onClick = UndoCallback(state), enabled = state.canUndo) { Text("Undo") }
                TextButton(onClick = RedoCallback(state), enabled = state.canRedo) { Text("Redo") }
                TextButton(onClick = { state.clear() }, enabled = !state.isEmpty) { Text("Clear") }
                TextButton(onClick = onPaper) { Text("Paper") }
                // Export needs at least one finished stroke and no export already running.
                TextButton(onClick = onExport, enabled = state.strokes.isNotEmpty() && !exporting) { Text("Export") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                for (ink in INKS) {
                    // The accessible name is the ink's RGB in hex, because masking with 0xFFFFFF
                    // drops the alpha byte. For example, an ink of 0xFF123456 reads as "Ink
                    // #123456".
                    val name = "Ink #%06X".format(ink and 0xFFFFFF)
                    // The ring is 3 dp only when this ink equals state.color and the tool is not
                    // the eraser, and 1 dp otherwise; a click goes through pickColor rather than
                    // setting the color directly.
                    Box(
                        Modifier
                            .size(24.dp)
                            .background(Color(ink), CircleShape)
                            .border(if (state.color == ink && state.tool != DrawingTool.ERASER) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                            .clickable { state.pickColor(ink) }
                            .semantics { contentDescription = name },
                    )
                }
                Text("Width", Modifier.padding(start = 12.dp))
                // The slider's range is the state's MIN_WIDTH to MAX_WIDTH, so a width set here
                // always stays within those bounds.
                Slider(
                    value = state.width,
                    onValueChange = { state.width = it },
                    valueRange = DrawingEditorState.MIN_WIDTH..DrawingEditorState.MAX_WIDTH,
                    modifier = Modifier.width(200.dp),
                )
            }
        }
    }
}

/**
 * The canvas: the pointer begins, extends and ends a stroke; the finished strokes are painted
 * through a [FinishedStrokesLayer] and the stroke being drawn over them, then the paper's overlay.
 */
@Composable
private fun DrawingCanvas(state: DrawingEditorState) {
    // The layer is remembered for the canvas's lifetime; each frame its update turns the finished
    // strokes into an image that is drawn under the live stroke.
    val finished = remember { FinishedStrokesLayer() }
    // The painter is rebuilt only when the background changes, and it draws the overlay above the
    // strokes.
    val painter = remember(state.background) { BackgroundPainter(state.background) }
    Canvas(
        Modifier
            .fillMaxSize()
            .testTag("DrawingCanvas")
            .pointerInput(state) {
                // Each gesture follows the single pointer that went down first, from the press to
                // the release.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Both coordinates are fractions of the canvas width.
                    val w = size.width.toFloat()
                    // For example, on an 800 px wide canvas a press at (400, 200) becomes (0.5,
                    // 0.25), so the y value is not bounded by 1 on tall paper.
                    state.begin(down.position.x / w, down.position.y / w, down.uptimeMillis, pressureOf(down))
                    // Consuming the press keeps other handlers from acting on it as well.
                    down.consume()
                    while (true) {
                        // Only changes of the pointer that started the stroke count; if that
                        // pointer is absent from an event, the stroke ends.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        // Events without movement, such as a bare release or a pressure change
                        // alone, add no point.
                        if (change.positionChanged()) {
                            state.extend(change.position.x / w, change.position.y / w, change.uptimeMillis, pressureOf(change))
                        }
                        change.consume()
                        // A release leaves the loop after any final movement has already been
                        // added above.
                        if (!change.pressed) break
                    }
                    // end runs once per gesture, whether the pointer was released or disappeared.
                    state.end()
                }
            },
    ) {
        // Read so that every added point redraws the live stroke.
        state.activeVersion
        // The finished-stroke image is refreshed from the current list on every draw.
        val done = finished.update(this, state.strokes)
        // The finished image goes down first and the live stroke over it, both inside
        // inStrokeLayer; the paper overlay is drawn afterwards, outside that layer and on top.
        inStrokeLayer {
            drawImage(done)
            state.active?.let { drawStroke(it) }
        }
        with(painter) { drawOverlay() }
    }
}

/** A stylus's pressure; other pointers report none. */
private fun pressureOf(change: PointerInputChange): Float =
    if (change.type == PointerType.Stylus) change.pressure else DrawingStroke.NO_PRESSURE
