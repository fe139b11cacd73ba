package com.bririria.amethyst.commons.ui.note.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * The map tile server, named by the `AMETHYST_MAP_TILES` setting (environment, or the `amethyst.mapTiles`
 * property): its base URL, under which tile z/x/y is `<base>/z/x/y.png`. Null when unset: maps then show no tiles.
 */
fun mapTileUrl(
    z: Int,
    x: Int,
    y: Int,
): String? = (System.getProperty("amethyst.mapTiles") ?: System.getenv("AMETHYST_MAP_TILES"))?.trimEnd('/')?.takeIf { it.isNotBlank() }?.let { "$it/$z/$x/$y.png" }

/** The x of [longitude] in tiles at [zoom] (Web Mercator), its fraction giving the place within the tile. */
fun tileX(
    longitude: Double,
    zoom: Int,
): Double = (longitude + 180.0) / 360.0 * (1 shl zoom)

/** The y of [latitude] in tiles at [zoom] (Web Mercator). */
fun tileY(
    latitude: Double,
    zoom: Int,
): Double {
    val rad = latitude.coerceIn(-85.0511, 85.0511) * PI / 180.0
    return (1.0 - ln(tan(rad) + 1.0 / kotlin.math.cos(rad)) / PI) / 2.0 * (1 shl zoom)
}

private const val PREVIEW_ZOOM = 15

/** A small map around [latitude], [longitude] (the tiles around it at zoom 15) with a pin there: [pinEmoji] on [pinColor]. */
@Composable
fun LocationPreviewMap(
    latitude: Double,
    longitude: Double,
    aspectRatio: Float = 2f,
    pinColor: Color = MaterialTheme.colorScheme.primary,
    pinEmoji: String = "",
    pinAlpha: Float = 1f,
) {
    val x = tileX(longitude, PREVIEW_ZOOM)
    val y = tileY(latitude, PREVIEW_ZOOM)
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(aspectRatio).clipToBounds().background(MaterialTheme.colorScheme.surfaceVariant)) {
        val side = maxHeight
        // Tiles as tall as the box, placed so that the point sits at the box's centre.
        val left = maxWidth / 2 - side * (x - floor(x)).toFloat()
        val top = maxHeight / 2 - side * (y - floor(y)).toFloat()
        val columns = (maxWidth / side).toInt() / 2 + 1
        for (dx in -columns..columns) for (dy in -1..1) {
            mapTileUrl(PREVIEW_ZOOM, floor(x).toInt() + dx, floor(y).toInt() + dy)?.let { url ->
                AsyncImage(url, null, Modifier.offset(left + side * dx, top + side * dy).wrapContentSize(Alignment.TopStart, unbounded = true).requiredSize(side), contentScale = ContentScale.FillBounds)
            }
        }
        Box(Modifier.align(Alignment.Center).size(28.dp).alpha(pinAlpha).background(pinColor, CircleShape), contentAlignment = Alignment.Center) {
            Text(pinEmoji)
        }
        Text("%.5f, %.5f".format(latitude, longitude), Modifier.align(Alignment.BottomStart).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)), style = MaterialTheme.typography.labelSmall)
    }
}
