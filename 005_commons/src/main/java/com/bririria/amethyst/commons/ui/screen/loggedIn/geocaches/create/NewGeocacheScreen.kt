package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.geocaches.create.NewGeocacheViewModel
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.creators.uploads.LocalMediaAttachmentRow
import com.bririria.amethyst.commons.ui.note.creators.uploads.MediaAttachmentSlot
import com.bririria.amethyst.commons.ui.note.geocacheEmoji
import com.bririria.amethyst.commons.ui.note.platform.LocationPreviewMap
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.launch

/**
 * The screen of `Route.NewGeocache`: a new cache at [geohash] (where the map was long-pressed); the
 * pictures picked are uploaded at once, "Publish" sends the listing and goes back.
 */
@Composable
fun NewGeocacheScreen(
    geohash: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val scope = rememberCoroutineScope()
    val model = remember(geohash) { NewGeocacheViewModel(accountViewModel.account, geohash) { title, message -> accountViewModel.toastManager.toast(title, message) } }
    var quality by remember { mutableIntStateOf(CompressorQuality.defaultPosition) }
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("New geocache", nav)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            model.point?.let { (lat, lon) -> LocationPreviewMap(lat, lon, pinEmoji = geocacheEmoji(model.type)) }
            OutlinedTextField(model.name, { model.name = it }, Modifier.fillMaxWidth().testTag("geocache_name"), label = { Text("Name") }, singleLine = true)
            OutlinedTextField(model.description, { model.description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
            OutlinedTextField(model.hint, { model.hint = it }, Modifier.fillMaxWidth(), label = { Text("Hint") })
            Choices("Type", NewGeocacheViewModel.TYPES, model.type) { model.type = it }
            Choices("Size", NewGeocacheViewModel.SIZES, model.size) { model.size = it }
            Choices("Difficulty", (1..5).map { "$it" }, "${model.difficulty}") { model.difficulty = it.toInt() }
            Choices("Terrain", (1..5).map { "$it" }, "${model.terrain}") { model.terrain = it.toInt() }
            Text(if (model.uploading > 0) "Pictures (uploading…)" else "Pictures")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(model.images.size) { NewGeocacheUrlItem(it, model.images, model, accountViewModel) }
            }
            LocalMediaAttachmentRow.current(
                MediaAttachmentSlot(emptyList(), { picked -> picked.filter { it.isImage == true }.forEach { scope.launch { uploadNewGeocacheImage(model, it, accountViewModel) } } }, quality, { quality = it }),
            )
            Button(onClick = { scope.launch { publishNewGeocache(model, nav) } }, enabled = model.canPublish(), modifier = Modifier.testTag("geocache_publish")) { Text("Publish") }
        }
    }
}

@Composable
private fun Choices(
    label: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { FilterChip(it == selected, { onSelect(it) }, { Text(it) }) }
        }
    }
}
