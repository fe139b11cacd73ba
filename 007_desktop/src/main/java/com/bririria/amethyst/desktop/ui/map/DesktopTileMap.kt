/*
 * Draws a slippy map from Web Mercator tile coordinates. DesktopMapState holds the centre
 * latitude, longitude and zoom as snapshot state, and DesktopTileMap reads them on each
 * recomposition to place tiles and markers relative to that centre. Gestures never shift pixels
 * directly. Drag, scroll, long press and the zoom buttons turn screen offsets into tile offsets,
 * convert those back into a latitude and longitude with pointAt, and write the result through
 * centerOn. Tile columns wrap around horizontally, while rows stop at the top and bottom edges.
 */
package com.bririria.amethyst.desktop.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.bririria.amethyst.commons.ui.note.platform.mapTileUrl
import com.bririria.amethyst.commons.ui.note.platform.tileX
import com.bririria.amethyst.commons.ui.note.platform.tileY
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.sinh

/**
 * The on-screen edge of one tile; all placement multiplies fractional tile offsets by this.
 */
private val TILE: Dp = 256.dp
/**
 * The highest zoom centerOn accepts; at zoom 19 the world is 2^19 tiles across.
 */
private const val MAX_ZOOM = 19

/** The tile server's URL of tile [z]/[x]/[y] (the `AMETHYST_MAP_TILES` setting); blank when no server is set. */
fun osmTileUrl(
    z: Int,
    x: Int,
    y: Int,
): String = mapTileUrl(z, x, y).orEmpty()

/** Where a [DesktopTileMap] looks: its centre and zoom, and whether it was placed (by code or by the user). */
@Stable
class DesktopMapState(
    lat: Double,
    lon: Double,
    zoom: Int,
) {
    // Changed only through centerOn, which keeps it within -85..85; every write recomposes the
    // map.
    var lat by mutableDoubleStateOf(lat)
        private set
    var lon by mutableDoubleStateOf(lon)
        private set
    // Always within 0..MAX_ZOOM; the world is 2^zoom tiles wide at this level.
    var zoom by mutableIntStateOf(zoom)
        private set
    // Starts false and becomes true on the first centerOn; nothing here sets it back.
    var positioned by mutableStateOf(false)
        private set

    // Clamps latitude to -85..85 and zoom to 0..MAX_ZOOM but stores longitude as given, without
    // wrapping. Leaving zoom out keeps the current zoom.
    fun centerOn(
        lat: Double,
        lon: Double,
        zoom: Int = this.zoom,
    ) {
        this.lat = lat.coerceIn(-85.0, 85.0)
        this.lon = lon
        this.zoom = zoom.coerceIn(0, MAX_ZOOM)
        positioned = true
    }

    /** The place [dx], [dy] tiles away from the centre. */
    fun pointAt(
        dx: Double,
        dy: Double,
    ): Pair<Double, Double> {
        // Tiles per side at this zoom, e.g. 8 at zoom 3.
        val n = (1 shl zoom).toDouble()
        val x = tileX(lon, zoom) + dx
        // Clamping to 0..n stops a drag at the world's top or bottom edge instead of running past
        // the pole.
        val y = (tileY(lat, zoom) + dy).coerceIn(0.0, n)
        // Inverts the column formula: x/n of the world maps to 0..360, mod wraps columns beyond
        // either edge, and subtracting 180 gives -180..180. For example, n = 8 and x = 9 gives
        // 405, then 45, then -135.
        val lonAt = (x / n * 360.0).mod(360.0) - 180.0
        // Inverse Mercator for the row, converted to degrees. For example, y = n/2 gives 0, and y
        // = 0 gives about 85.05.
        return atan(sinh(PI * (1 - 2 * y / n))) * 180.0 / PI to lonAt
    }
}

/** A pin on a [DesktopTileMap]: [glyph] on a [color] disc at [lat], [lon]; a cluster's disc is larger. */
class MapMarker(
    val key: Any,
    val lat: Double,
    val lon: Double,
    val color: Color,
    val glyph: String,
    val alpha: Float = 1f,
    val isCluster: Boolean = false,
    val onTap: () -> Unit,
)

/**
 * A slippy map of 256-dp tiles from [tileUrl] around [state]'s centre, with [markers]: drag pans,
 * the wheel or the +/− controls (shown when [showControls]) zoom, a tap calls [onMapTap] and a long
 * press [onMapLongPress] with the pressed place.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DesktopTileMap(
    state: DesktopMapState,
    markers: List<MapMarker>,
    modifier: Modifier = Modifier,
    showControls: Boolean = true,
    onMapTap: () -> Unit = {},
    onMapLongPress: (Double, Double) -> Unit = { _, _ -> },
    controlsAlignment: Alignment = Alignment.TopEnd,
    tileUrl: (z: Int, x: Int, y: Int) -> String = ::osmTileUrl,
) {
    val density = LocalDensity.current
    // Tile size in pixels, needed to turn pointer offsets, which are in pixels, into tile offsets.
    val tilePx = with(density) { TILE.toPx() }
    // The background shows wherever no tile is drawn: above and below the world, and wherever
    // tileUrl returns a blank url.
    BoxWithConstraints(modifier.clipToBounds().background(Color(0xFFE8E4D8)).testTag("geocache_map")) {
        val width = maxWidth
        val height = maxHeight
        val zoom = state.zoom
        val n = 1 shl zoom
        // Fractional column and row of the centre; every tile and marker is placed relative to
        // these two values.
        val cx = tileX(state.lon, zoom)
        val cy = tileY(state.lat, zoom)
        // Turns a fractional tile position into a dp offset from the box's top-left, with the
        // centre landing in the middle. For example, x = cx + 1.5 sits 384 dp right of the middle.
        fun place(x: Double, y: Double) = (width / 2 + TILE * (x - cx).toFloat()) to (height / 2 + TILE * (y - cy).toFloat())
        // A full-size first child that receives drags, taps, long presses and wheel events for the
        // whole map.
        Box(
            Modifier.matchParentSize()
                .pointerInput(state) {
                    // The centre moves opposite to the pointer. A drag of one tile's pixels to the
                    // right moves the centre one column left, so the map follows the pointer.
                    detectDragGestures { change, drag ->
                        change.consume()
                        val (lat, lon) = state.pointAt(-drag.x / tilePx.toDouble(), -drag.y / tilePx.toDouble())
                        state.centerOn(lat, lon)
                    }
                }.pointerInput(state, onMapTap, onMapLongPress) {
                    // Measures the press from the middle of the box in tiles, then resolves it to
                    // a latitude and longitude with pointAt.
                    fun pressed(offset: androidx.compose.ui.geometry.Offset) = state.pointAt((offset.x - size.width / 2.0) / tilePx, (offset.y - size.height / 2.0) / tilePx)
                    // A tap reports no place; only a long press passes the pressed latitude and
                    // longitude.
                    detectTapGestures(onTap = { onMapTap() }, onLongPress = { val (lat, lon) = pressed(it); onMapLongPress(lat, lon) })
                }.onPointerEvent(PointerEventType.Scroll) { event ->
                    val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                    // Each wheel event changes zoom by exactly one step, whatever the delta's
                    // size. Scrolling up (negative y) zooms in, and centerOn clamps the result.
                    // The zoom keeps the current centre rather than zooming around the pointer.
                    if (delta != 0f) state.centerOn(state.lat, state.lon, zoom + if (delta < 0) 1 else -1)
                },
        )
        // Tiles drawn on each side of the centre: half of those that fit, plus two, so partly
        // visible edge tiles are covered. For example, 1100 dp gives 4 / 2 + 2 = 4 columns each
        // side.
        val columns = (width / TILE).toInt() / 2 + 2
        val rows = (height / TILE).toInt() / 2 + 2
        for (ty in floor(cy).toInt() - rows..floor(cy).toInt() + rows) {
            // Rows outside 0 until n have no tiles and are skipped, leaving the background.
            if (ty !in 0 until n) continue
            for (tx in floor(cx).toInt() - columns..floor(cx).toInt() + columns) {
                // Only the url's column is wrapped with mod n; the position uses the unwrapped tx,
                // so repeated copies of the world sit side by side.
                val url = tileUrl(zoom, tx.mod(n), ty)
                // A blank url, which osmTileUrl returns when no tile server is set, draws nothing
                // for that tile.
                if (url.isBlank()) continue
                val (left, top) = place(tx.toDouble(), ty.toDouble())
                AsyncImage(url, null, Modifier.offset(left, top).size(TILE), contentScale = ContentScale.FillBounds)
            }
        }
        markers.forEach { marker ->
            val side = if (marker.isCluster) 40.dp else 32.dp
            // Placed at the marker's own unwrapped tile position, then shifted by half the disc so
            // the disc centres on the point. Markers are not repeated in the wrapped copies.
            val (left, top) = place(tileX(marker.lon, zoom), tileY(marker.lat, zoom))
            Box(
                Modifier.offset(left - side / 2, top - side / 2).size(side).alpha(marker.alpha)
                    .background(marker.color, CircleShape).border(2.dp, Color.White, CircleShape)
                    .clickable(onClick = marker.onTap).testTag("map_marker"),
                contentAlignment = Alignment.Center,
            ) {
                Text(marker.glyph, color = Color.White, style = MaterialTheme.typography.labelLarge)
            }
        }
        if (showControls) {
            Column(Modifier.align(controlsAlignment).padding(8.dp)) {
                // Both buttons step from the zoom read in this composition, and centerOn clamps
                // the result to 0..MAX_ZOOM.
                FilledTonalIconButton({ state.centerOn(state.lat, state.lon, zoom + 1) }) { Text("+") }
                FilledTonalIconButton({ state.centerOn(state.lat, state.lon, zoom - 1) }) { Text("−") }
            }
        }
    }
}
