/*
 * A small clickable label that shows a relay name in the secondary container colours.
 */
package com.bririria.amethyst.commons.nip29RelayGroups.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A small chip with a relay's [name]; a click runs [onClick]. */
@Composable
fun RelayNameChip(
    name: String,
    onClick: () -> Unit,
) {
    // The click target is the whole rounded surface, not only the text.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.clickable(onClick = onClick),
    ) {
        // Kept to one line, so a long relay name ends in an ellipsis instead of making the chip
        // taller.
        Text(
            text = name,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
