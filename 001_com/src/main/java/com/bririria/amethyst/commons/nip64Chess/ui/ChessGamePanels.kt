package com.bririria.amethyst.commons.nip64Chess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chess_offer_draw
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.quartz.nip64Chess.ChessPiece
import com.bririria.quartz.nip64Chess.Color
import com.bririria.quartz.nip64Chess.PieceType

/**
 * One player's band around the board: the [player] slot, the opponent's pieces this player has
 * captured, the material advantage when positive, and a trailing dot marking whose turn it is to move.
 */
@Composable
fun ChessPlayerStrip(
    color: Color,
    isToMove: Boolean,
    captured: List<PieceType>,
    advantage: Int,
    modifier: Modifier = Modifier,
    player: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        player()
        // The pieces this player captured belong to the opponent, so they are drawn in the
        // opposite color.
        CapturedPieces(captured, color.opposite())
        // Only a positive advantage is shown, so at most the leading side displays a number.
        if (advantage > 0) {
            Text("+$advantage", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        // The spacer pushes the turn dot to the trailing edge.
        Spacer(Modifier.weight(1f))
        if (isToMove) {
            Box(Modifier.size(10.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
        }
    }
}

@Composable
private fun CapturedPieces(
    pieces: List<PieceType>,
    color: Color,
) {
    // Returning early emits nothing, so the row's 8.dp spacing is not added for an empty slot.
    if (pieces.isEmpty()) return
    // Negative spacing overlaps the small piece images so a long capture list stays compact.
    Row(horizontalArrangement = Arrangement.spacedBy((-6).dp), verticalAlignment = Alignment.Top) {
        pieces.forEach { type ->
            Image(ChessPiece(type, color).toImageVector(), contentDescription = null, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * The move list as a two-column table — white move left, black move right, with a gutter of move
 * numbers. Scrolls automatically to the shown ply and highlights it. Every cell is tappable to travel
 * to that ply, and [shownPly] is the live replay cursor. [ChessMoveStrip] is the single-row alternative.
 */
@Composable
fun ChessMoveTable(
    history: List<String>,
    shownPly: Int,
    onSelectPly: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Two plies per row, rounded up. Five plies give three rows, and the last row has no black
    // move.
    val rows = (history.size + 1) / 2
    val state = rememberLazyListState()
    // Ply p sits in row (p - 1) / 2, so plies 5 and 6 both land in row 2, and ply 0 truncates to
    // row 0. The rows > 0 guard matters because coerceIn(0, -1) throws on an empty history.
    LaunchedEffect(shownPly) { if (rows > 0) state.animateScrollToItem(((shownPly - 1) / 2).coerceIn(0, rows - 1)) }
    LazyColumn(modifier, state) {
        items(rows) { row ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("${row + 1}.", Modifier.width(40.dp).padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                // Row r holds white's ply 2r + 1 and black's ply 2r + 2, so row 0 shows plies 1
                // and 2.
                MoveCell(history, row * 2 + 1, shownPly, onSelectPly, Modifier.weight(1f))
                MoveCell(history, row * 2 + 2, shownPly, onSelectPly, Modifier.weight(1f))
            }
        }
    }
}

/** The full SAN move list in one horizontal row, highlighting the live ply and scrolling to it. Each move is tappable to travel to that ply. */
@Composable
fun ChessMoveStrip(
    history: List<String>,
    shownPly: Int,
    onSelectPly: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = rememberLazyListState()
    // Ply p is history index p - 1. The effect is also keyed on history.size, so a newly appended
    // move scrolls into view. The emptiness guard keeps coerceIn from getting an empty range
    // (0..-1), which throws.
    LaunchedEffect(shownPly, history.size) { if (history.isNotEmpty()) state.animateScrollToItem((shownPly - 1).coerceIn(0, history.lastIndex)) }
    LazyRow(modifier.height(36.dp), state, verticalAlignment = Alignment.CenterVertically) {
        itemsIndexed(history) { index, _ -> MoveCell(history, index + 1, shownPly, onSelectPly) }
    }
}

/** One tappable SAN move cell for [ply] (1-based), highlighted when it is the live [shownPly] cursor; tapping travels there. An empty Spacer when past the end of the list. */
@Composable
private fun MoveCell(
    history: List<String>,
    ply: Int,
    shownPly: Int,
    onSelectPly: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null result covers both ply 0 and a ply past the end. The Spacer keeps the weighted slot,
    // so the white column stays aligned when a row has no black move.
    val san = history.getOrNull(ply - 1)
    if (san == null) {
        Spacer(modifier)
        return
    }
    val isShown = ply == shownPly
    val background = if (isShown) MaterialTheme.colorScheme.primaryContainer else androidx.compose.ui.graphics.Color.Transparent
    val textColor = if (isShown) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
    // Modifier order matters here. The outer padding is a margin outside the highlight. The click
    // target matches the rounded background, and the inner padding sits inside it.
    Text(
        san,
        modifier =
            modifier
                .padding(horizontal = 2.dp, vertical = 2.dp)
                .background(background, RoundedCornerShape(4.dp))
                .clickable { onSelectPly(ply) }
                .padding(horizontal = 6.dp, vertical = 4.dp),
        color = textColor,
        fontWeight = if (isShown) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The control bar spanning under both columns: jump to start, back one ply, forward one ply and jump
 * to the latest ply, then flip board / propose draw / resign on the right. The buttons are icon-only —
 * the accessibility label carries the meaning. Each trailing action is optional; a null one omits that glyph.
 */
@Composable
fun ChessGameToolbar(
    shownPly: Int,
    lastPly: Int,
    onSelectPly: (Int) -> Unit,
    /** Flip the board orientation; null hides the button. */
    onFlip: (() -> Unit)?,
    /** Concede the game; null hides the button. */
    onResign: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /** Whether a draw offer is armed (the toggle is checked). */
    drawOfferArmed: Boolean = false,
    /** Toggle the armed state when the draw button is tapped; null hides the button. */
    onToggleDrawOffer: ((Boolean) -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Ply 0 is the starting position. The back buttons are disabled there, so onSelectPly
        // never receives a negative ply.
        IconButton(onClick = { onSelectPly(0) }, enabled = shownPly > 0) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Undo to start")
        }
        IconButton(onClick = { onSelectPly(shownPly - 1) }, enabled = shownPly > 0) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Undo")
        }
        // The forward buttons are disabled at lastPly, so onSelectPly never receives a ply beyond
        // it.
        IconButton(onClick = { onSelectPly(shownPly + 1) }, enabled = shownPly < lastPly) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Redo")
        }
        IconButton(onClick = { onSelectPly(lastPly) }, enabled = shownPly < lastPly) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Redo to latest")
        }
        Spacer(Modifier.weight(1f))
        onFlip?.let {
            IconButton(onClick = it) {
                Icon(Icons.Filled.Refresh, contentDescription = "Flip board")
            }
        }
        onToggleDrawOffer?.let {
            val label = stringRes(Res.string.chess_offer_draw)
            // The label is set through semantics on the toggle, and the icon's description is
            // null, so screen readers announce it only once.
            FilledTonalIconToggleButton(
                checked = drawOfferArmed,
                onCheckedChange = it,
                modifier = Modifier.semantics { contentDescription = label },
            ) {
                Icon(Icons.Filled.Check, contentDescription = null)
            }
        }
        onResign?.let {
            IconButton(onClick = it) {
                Icon(Icons.Filled.Close, contentDescription = "Resign")
            }
        }
    }
}
