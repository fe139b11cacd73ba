/*
 * Lays out AddButton and RemoveButton in two side-by-side columns, each showing the active variant
 * above the inactive one.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
fun ActionButtonsRowContent() {
    // Arrangement.Start packs the add column left of the remove column with no added spacing.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The click handlers are empty, so only isActive differs between the paired buttons.
            AddButton(
                isActive = true,
                onClick = {},
            )
            AddButton(
                isActive = false,
                onClick = {},
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Same active-then-inactive order as the add column, so matching states line up.
            RemoveButton(
                isActive = true,
                onClick = {},
            )
            RemoveButton(
                isActive = false,
                onClick = {},
            )
        }
    }
}
