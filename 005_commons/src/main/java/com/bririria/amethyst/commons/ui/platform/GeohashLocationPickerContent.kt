package com.bririria.amethyst.commons.ui.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.quartz.nip01Core.tags.geohash.GeoHash

/** Cell lengths the picker offers: 2 (region) to 8 (street). */
val GEOHASH_PRECISIONS = 2..8

/**
 * The cell of typed coordinates: null when the latitude is outside -90..90, the longitude outside
 * -180..180, either is not a number, or the precision is not one of [GEOHASH_PRECISIONS].
 */
fun geohashCellOf(
    latitude: String,
    longitude: String,
    precision: Int,
): String? {
    val lat = latitude.trim().toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
    val lon = longitude.trim().toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
    if (precision !in GEOHASH_PRECISIONS) return null
    return GeoHash.encode(lat, lon, precision)
}

/**
 * Picks a geohash cell from typed coordinates (the desktop has no location service or map):
 * latitude, longitude and the cell's length; [onCommit] gets the cell. [initialCell] is shown as
 * the starting cell when given.
 */
@Composable
fun GeohashLocationPickerContent(
    initialCell: String?,
    actionButtonLabel: String,
    onCommit: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var latitude by rememberSaveable { mutableStateOf("") }
    var longitude by rememberSaveable { mutableStateOf("") }
    var precision by rememberSaveable { mutableStateOf((initialCell?.length ?: 5).toString()) }
    val cell = geohashCellOf(latitude, longitude, precision.toIntOrNull() ?: 0)
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        initialCell?.let { Text("Current cell: $it", style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(latitude, { latitude = it }, label = { Text("Latitude") }, singleLine = true, modifier = Modifier.testTag("geohash_latitude"))
        OutlinedTextField(longitude, { longitude = it }, label = { Text("Longitude") }, singleLine = true, modifier = Modifier.testTag("geohash_longitude"))
        OutlinedTextField(precision, { precision = it }, label = { Text("Cell length (${GEOHASH_PRECISIONS.first}-${GEOHASH_PRECISIONS.last})") }, singleLine = true)
        Text(cell?.let { "Cell: $it" } ?: "Type a latitude (-90 to 90) and a longitude (-180 to 180)")
        Button(onClick = { cell?.let(onCommit) }, enabled = cell != null, modifier = Modifier.testTag("geohash_commit")) { Text(actionButtonLabel) }
    }
}
