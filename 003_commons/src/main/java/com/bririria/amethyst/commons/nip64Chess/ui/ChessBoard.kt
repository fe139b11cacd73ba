/*
 * Draws a chess position as an 8x8 grid of Compose squares. ChessBoard walks the ranks from top to
 * bottom and the files from left to right, and asks the position for the piece on each square. It
 * then works out the square's shade and which edge labels it gets, and passes these to
 * ChessSquare. ChessSquare paints the background, the piece image and any labels. toImageVector
 * turns a piece's type and color into one of the twelve ChessPieceVectors images.
 */
package com.bririria.amethyst.commons.nip64Chess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririria.quartz.nip64Chess.ChessPiece
import com.bririria.quartz.nip64Chess.ChessPosition
import com.bririria.quartz.nip64Chess.Color
import com.bririria.quartz.nip64Chess.PieceType
import androidx.compose.ui.graphics.Color as ComposeColor

@Composable
fun ChessBoard(
    position: ChessPosition,
    modifier: Modifier = Modifier,
    boardSize: Dp = 320.dp,
    showCoordinates: Boolean = true,
) {
    // Each square is an eighth of the board side, so eight squares fill a row exactly; the default
    // 320.dp gives 40.dp squares.
    val squareSize = boardSize / 8

    Column(modifier = modifier.size(boardSize)) {
        // Draw from rank 8 (top) to rank 1 (bottom)
        for (rank in 7 downTo 0) {
            Row {
                for (file in 0..7) {
                    val piece = position.pieceAt(file, rank)
                    // An odd rank+file sum marks a light square: a1 (0,0) sums to 0 and is dark,
                    // while h1 (7,0) sums to 7 and is light.
                    val isLightSquare = (rank + file) % 2 != 0

                    // File letters go only on the bottom row (rank 0) and rank numbers only on the
                    // left column (file 0), so a1 carries both. 'a' + file gives 'a' through 'h'.
                    ChessSquare(
                        piece = piece,
                        isLight = isLightSquare,
                        size = squareSize,
                        coordinate = if (showCoordinates && rank == 0) "${('a' + file)}" else null,
                        rankLabel = if (showCoordinates && file == 0) "${rank + 1}" else null,
                    )
                }
            }
        }
    }
}

@Composable
private fun ChessSquare(
    piece: ChessPiece?,
    isLight: Boolean,
    size: Dp,
    coordinate: String?,
    rankLabel: String? = null,
) {
    // Both shades are rebuilt on every square; the labels below reuse them in swapped form.
    val lightColor = ComposeColor(0xFFF0D9B5)
    val darkColor = ComposeColor(0xFFB58863)

    Box(
        modifier =
            Modifier
                .size(size)
                .background(if (isLight) lightColor else darkColor),
        contentAlignment = Alignment.Center,
    ) {
        // Draw piece
        if (piece != null) {
            // The description text comes from the string form of the piece's color and type.
            Image(
                imageVector = piece.toImageVector(),
                contentDescription = "${piece.color} ${piece.type}",
                modifier = Modifier.fillMaxSize().padding(2.dp),
            )
        }

        // Rank label (left edge)
        if (rankLabel != null) {
            Text(
                text = rankLabel,
                modifier = Modifier.align(Alignment.TopStart).padding(2.dp),
                color = if (isLight) darkColor else lightColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // File label (bottom edge)
        if (coordinate != null) {
            Text(
                text = coordinate,
                modifier = Modifier.align(Alignment.BottomEnd).padding(2.dp),
                color = if (isLight) darkColor else lightColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

internal fun ChessPiece.toImageVector(): ImageVector {
    // Any color other than WHITE falls through to the black image.
    val white = color == Color.WHITE
    // This when has no else branch, so every PieceType value needs its own branch here.
    return when (type) {
        PieceType.KING -> if (white) ChessPieceVectors.whiteKing else ChessPieceVectors.blackKing
        PieceType.QUEEN -> if (white) ChessPieceVectors.whiteQueen else ChessPieceVectors.blackQueen
        PieceType.ROOK -> if (white) ChessPieceVectors.whiteRook else ChessPieceVectors.blackRook
        PieceType.BISHOP -> if (white) ChessPieceVectors.whiteBishop else ChessPieceVectors.blackBishop
        PieceType.KNIGHT -> if (white) ChessPieceVectors.whiteKnight else ChessPieceVectors.blackKnight
        PieceType.PAWN -> if (white) ChessPieceVectors.whitePawn else ChessPieceVectors.blackPawn
    }
}
