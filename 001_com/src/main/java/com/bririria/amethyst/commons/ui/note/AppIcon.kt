/*
 * Shows an app's icon in a 48 dp tile with 12 dp rounded corners. The fallback is the title's
 * first letter, uppercased, on the theme's primary container colour; an empty title gives no
 * letter at all.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/** An app's [icon] picture; under it (and without one) a tile with the first letter of [title]. */
@Composable
fun AppIcon(
    icon: String?,
    title: String,
) {
    val tile = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp))
    Box(tile.background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        Text(title.take(1).uppercase(), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
        // The image comes after the letter in the Box, so it is drawn over it with the same size
        // and clip. While it loads, or whenever it draws nothing, the letter shows through.
        if (icon != null) AsyncImage(model = icon, contentDescription = title, modifier = tile, contentScale = ContentScale.Crop)
    }
}
