package com.bririria.amethyst.commons.ui.spellcheck

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.platform.LocalAppPlatform
import kotlin.math.min

/**
 * Wires spell checking into one compose text field.
 *
 * Returns `null` when the feature is off, the platform has no spell-check service, or no engine
 * is active yet.
 */
@Composable
fun rememberSpellCheckFieldState(
    field: TextFieldState,
    enabled: Boolean,
    mapping: VisualOffsetMapping
): SpellCheckFieldState? {
    // Return before any remember call, so turning the feature off drops the field state entirely.
    if (!enabled) return null
    val service = LocalAppPlatform.current.spellCheck ?: return null
    // Keyed on the service, so activation runs once per service rather than on every
    // recomposition.
    LaunchedEffect(service) { service.activate() }
    val engine by service.activeEngine.collectAsState()
    // The field shows no underlines until the active engine flow emits a non-null engine.
    if (engine == null) return null

    val scope = rememberCoroutineScope()
    val state = remember(service, field, scope) {
        SpellCheckFieldState(service, field, scope)
    }
    // Assigned on every recomposition so the state sees the current mapping without being
    // recreated.
    state.mapping = mapping
    // The check loop runs once per state instance and is cancelled when the state is replaced or
    // leaves composition.
    LaunchedEffect(state) { state.checkContinuously() }
    return state
}

/**
 * The editable field body, wrapped in a box that draws spelling underlines when [spell] is
 * non-null.
 */
@Composable
fun SpellCheckedInnerTextField(
    spell: SpellCheckFieldState?,
    scrollState: ScrollState,
    singleLine: Boolean,
    innerTextField: @Composable () -> Unit
) {
    val color = MaterialTheme.colorScheme.error
    Box(
        modifier = if (spell != null) {
            Modifier.spellCheckUnderlines(spell, scrollState, singleLine, color)
        } else {
            Modifier
        },
        propagateMinConstraints = true,
        contentAlignment = Alignment.TopStart
    ) {
        innerTextField()
    }
}

/**
 * Draws a squiggle beneath each misspelling and watches for secondary presses so right-clicking
 * one can open the suggestion menu. The word currently being typed is not underlined.
 */
private fun Modifier.spellCheckUnderlines(
    spell: SpellCheckFieldState,
    scrollState: ScrollState,
    singleLine: Boolean,
    color: Color
): Modifier {
    val captureSecondaryPress = pointerInput(spell, singleLine) {
        // Initial pass without consuming the event, so the editor still receives the press.
        awaitPointerEventScope {
            while (true) {
                // A loop that never ends is fine here, since pointerInput cancels it when its keys
                // change.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    event.changes.firstOrNull()?.let {
                        // Press positions are in the fixed box. Adding the scroll offset turns
                        // them into content coordinates, matching the layout.
                        spell.onSecondaryPress(it.position + scrollOffset(scrollState, singleLine))
                    }
                }
            }
        }
    }
    return captureSecondaryPress.drawWithCache {
        val layout = spell.layout?.invoke()
        // drawWithCache recalculates only when one of the state reads above changes.
        val waveHeight = 1.2.dp.toPx()
        val halfWave = 2.dp.toPx()
        // Keep the line a little below the baseline.
        val underlineGap = 1.5.dp.toPx()
        val stroke = Stroke(width = 1.dp.toPx())
        val stableUnderlines = if (layout == null) {
            emptyList()
        } else {
            spell.drawnMisspellings(layout).map { region ->
                val path = Path()
                // A wrapped word does not share one bounding rectangle. Draw a wave for every
                // measured line instead of connecting the gap between two lines with one straight
                // line.
                layout.forEachLineSegment(region.drawn) { left, right, baseline ->
                    addSquiggle(path, left, right, baseline + underlineGap + waveHeight, waveHeight, halfWave)
                }
                region.misspelling to path
            }
        }

        onDrawWithContent {
            drawContent()
            // Returning early also avoids reading the typed word when nothing would be drawn.
            if (stableUnderlines.isEmpty()) return@onDrawWithContent

            val typing = spell.wordBeingTyped()
            // translate moves from the fixed field box into the inner editor's scrolled content.
            // clipRect keeps a long underline from spilling outside the field.
            val scrolledBy = scrollOffset(scrollState, singleLine)
            clipRect {
                translate(-scrolledBy.x, -scrolledBy.y) {
                    for ((misspelling, squiggle) in stableUnderlines) {
                        if (misspelling != typing) drawPath(squiggle, color, style = stroke)
                    }
                }
            }
        }
    }
}

/** InnerTextField scrolls vertically for a multi-line body and horizontally for a single line. */
private fun scrollOffset(scrollState: ScrollState, singleLine: Boolean): Offset =
    if (singleLine) Offset(scrollState.value.toFloat(), 0f) else Offset(0f, scrollState.value.toFloat())

/** Calls [block] once for every measured line that a marked range occupies. */
private inline fun TextLayoutResult.forEachLineSegment(range: TextRange, block: (Float, Float, Float) -> Unit) {
    if (range.collapsed) return
    val firstLine = getLineForOffset(range.start)
    // The end is exclusive, so the last marked character is range.end - 1. Using range.end could
    // pull in the following line.
    val lastLine = getLineForOffset(range.end - 1)
    for (line in firstLine..lastLine) {
        // The half-open text range is intersected with the current visual line.
        val segmentStart = maxOf(range.start, getLineStart(line))
        val segmentEnd = minOf(range.end, getLineEnd(line, visibleEnd = true))
        // Skip lines whose visible part does not overlap the range.
        if (segmentEnd <= segmentStart) continue
        val startBox = getBoundingBox(segmentStart)
        val endBox = getBoundingBox(segmentEnd - 1)
        // Taking the min and max of both boxes keeps left below right even when the first
        // character sits to the right, as in right-to-left text.
        block(minOf(startBox.left, endBox.left), maxOf(startBox.right, endBox.right), getLineBaseline(line))
    }
}

private fun addSquiggle(path: Path, left: Float, right: Float, baseline: Float, amplitude: Float, halfWave: Float) {
    path.moveTo(left, baseline)
    var x = left
    var above = true
    // With left 0, right 5 and halfWave 2, the segments are 0-2, 2-4 and 4-5. The last one is
    // clipped to end exactly at right.
    while (x < right) {
        val next = min(x + halfWave, right)
        // A control point 2 × amplitude away puts the curve's midpoint exactly amplitude away from
        // the baseline.
        path.quadraticTo(
            // A quadratic Bézier needs one control point. Its x-coordinate stays between the
            // endpoints; the alternating y-coordinates rise and fall to form a continuous wave.
            (x + next) / 2f,
            if (above) baseline - 2f * amplitude else baseline + 2f * amplitude,
            next,
            baseline
        )
        x = next
        above = !above
    }
}

/**
 * What the right-click menu should offer for [spell]'s current target: one row per suggestion
 * (or a disabled "no suggestions" row when the list is empty), then "Add to dictionary".
 */
fun spellCheckMenuEntries(
    spell: SpellCheckFieldState,
    noSuggestionsLabel: String,
    addToDictionaryLabel: String
): List<SpellCheckMenuEntry> {
    // Without a target there is no menu.
    val target = spell.menuTarget ?: return emptyList()
    val suggestions = spell.menuSuggestions
    return buildList {
        // A null list adds no suggestion rows, while an empty list adds the disabled row. "Add to
        // dictionary" is always appended.
        suggestions?.let { resolved ->
            if (resolved.isEmpty()) {
                add(SpellCheckMenuEntry(noSuggestionsLabel, enabled = false) {})
            } else {
                for (suggestion in resolved) {
                    // Each action captures this target, not whatever menuTarget holds when it is
                    // clicked.
                    add(SpellCheckMenuEntry(suggestion, enabled = true) { spell.replace(target, suggestion) })
                }
            }
        }
        add(SpellCheckMenuEntry(addToDictionaryLabel, enabled = true) { spell.addToDictionary(target) })
    }
}
