package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.podcast_support_show

/**
 * Content of the "support show" button: heart icon followed by the
 * localized label.
 */
val podcastFavoriteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        symbol = MaterialSymbols.Favorite,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
    Text(
        text =
            com.bririria.amethyst.commons.ui
                .stringRes(Res.string.podcast_support_show),
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 8.dp),
    )
}
