package com.bririria.amethyst.commons.ui.richtext

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.TextUnit
import coil3.compose.AsyncImage
import com.bririria.quartz.nip30CustomEmoji.CustomEmoji
import kotlinx.collections.immutable.ImmutableList

/** Custom emoji images in a line, each as tall as text of [fontSize]; [maxLines] lines at most (one row). */
@Composable
fun InLineIconRenderer(
    wordsInOrder: ImmutableList<CustomEmoji.ImageUrlType>,
    style: SpanStyle,
    fontSize: TextUnit,
    maxLines: Int,
) {
    val size = with(LocalDensity.current) { fontSize.toDp() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        wordsInOrder.forEach { AsyncImage(model = it.url, contentDescription = null, modifier = Modifier.size(size)) }
    }
}
