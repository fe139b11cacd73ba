/*
 * Composes a fixed number of square cells eagerly in one full-width row. With columns 3, each cell
 * is a third of the width and equally tall. A count of zero or less gives an empty row.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds

/**
 * A grid laid out at once, not lazily, for a handful of cells: one row of [columns] cells, which
 * share the width equally and are as tall as they are wide. [content] draws the cell at each index,
 * from 0 to [columns] - 1; what overflows a cell is clipped.
 */
@Composable
fun AutoNonlazyGrid(
    columns: Int,
    content: @Composable (Int) -> Unit,
) {
    Row(Modifier.fillMaxWidth()) {
        for (idx in 0 until columns) {
            // weight splits the width equally, and aspectRatio then derives each cell's height
            // from that width.
            Box(Modifier.weight(1f).aspectRatio(1f).clipToBounds()) {
                content(idx)
            }
        }
    }
}
