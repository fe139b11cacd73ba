package com.bririria.amethyst.commons.nip64Chess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririria.quartz.nip64Chess.ChessPiece
import com.bririria.quartz.nip64Chess.Color
import com.bririria.quartz.nip64Chess.PieceType
import androidx.compose.ui.graphics.Color as ComposeColor

/** A side's badge: its king on a square of the side's colour. */
@Composable
fun ChessSideBadge(
    color: Color,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(size / 6)
    Box(
        modifier
            .size(size)
            .background(if (color == Color.WHITE) ComposeColor(0xFFF0D9B5) else ComposeColor(0xFF6B4A32), shape)
            .border(1.dp, ComposeColor(0xFF2B2B2B), shape),
        contentAlignment = Alignment.Center,
    ) {
        Image(ChessPiece(PieceType.KING, color).toImageVector(), contentDescription = "${color.name.lowercase()} side", Modifier.padding(size / 10))
    }
}
