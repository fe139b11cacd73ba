package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.concord_create_icon_hint
import com.bririria.amethyst.commons.resources.concord_create_title
import com.bririria.amethyst.commons.resources.concord_edit_banner_hint
import com.bririria.amethyst.commons.resources.concord_home_title
import com.bririria.amethyst.commons.resources.concord_name_budget
import com.bririria.amethyst.commons.ui.actions.uploads.GallerySelectSingle
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage
import com.bririria.amethyst.commons.ui.components.rememberLongNotice
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.platform.rememberConcordImageModel
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.common.RelayUrlEditField
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ImagePointer
import com.bririria.quartz.concord.cord04Roles.ConcordLimits
import kotlinx.coroutines.launch

/**
 * The Concord home: the user's communities (each opens [Route.ConcordServer]), a field that opens
 * a pasted invite link ([Route.ConcordInvite]), and the form that creates a community.
 */
@Composable
fun ConcordHomeScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val communities by account.concordChannelList.liveCommunities.collectAsStateWithLifecycle()
    var link by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringRes(Res.string.concord_home_title), style = MaterialTheme.typography.titleLarge)
        if (communities.isEmpty()) Text("You are in no server yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        communities.forEach { entry ->
            Row(
                Modifier.fillMaxWidth().clickable { nav.nav(Route.ConcordServer(entry.id)) }.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val state by (account.concordSessions.sessionFor(entry.id)?.state ?: remember { kotlinx.coroutines.flow.MutableStateFlow(null) }).collectAsStateWithLifecycle()
                RobohashFallbackAsyncImage(entry.id, rememberConcordImageModel(state?.icon, accountViewModel), entry.name, Modifier.size(40.dp).clip(CircleShape))
                Text(state?.name?.ifBlank { null } ?: entry.name, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.titleMedium)
            }
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(link, { link = it }, label = { Text("Paste an invite link") }, singleLine = true, modifier = Modifier.weight(1f).testTag("concord_invite_link"))
            TextButton(onClick = { nav.nav(Route.ConcordInvite(link.trim())) }, enabled = link.isNotBlank()) { Text("Open") }
        }
        HorizontalDivider()
        if (creating) {
            ConcordCreateForm(accountViewModel, nav) { creating = false }
        } else {
            Button(onClick = { creating = true }) { Text(stringRes(Res.string.concord_create_title)) }
        }
    }
}

/** Name, description, icon, banner and relays of a new community; "Create" publishes it and opens it. */
@Composable
private fun ConcordCreateForm(
    accountViewModel: AccountViewModel,
    nav: INav,
    onDone: () -> Unit,
) {
    val account = accountViewModel.account
    val name = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val icon = remember { mutableStateOf<ImagePointer?>(null) }
    val banner = remember { mutableStateOf<ImagePointer?>(null) }
    val relays = remember { mutableStateListOf<String>().apply { addAll(account.outboxRelays.flow.value.map { it.url }) } }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val fits = ConcordLimits.nameFits(name.value.trim())
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringRes(Res.string.concord_create_title), style = MaterialTheme.typography.titleMedium)
        ConcordImagePicker(banner, accountViewModel, stringRes(Res.string.concord_edit_banner_hint), banner = true)
        ConcordImagePicker(icon, accountViewModel, stringRes(Res.string.concord_create_icon_hint), banner = false)
        OutlinedTextField(
            name.value,
            { name.value = it },
            label = { Text("Name") },
            singleLine = true,
            isError = !fits,
            supportingText = { Text(stringRes(Res.string.concord_name_budget, ConcordLimits.utf8Size(name.value.trim()), ConcordLimits.NAME_MAX_BYTES)) },
            modifier = Modifier.fillMaxWidth().testTag("concord_name"),
        )
        OutlinedTextField(about.value, { about.value = it }, label = { Text("Description") }, minLines = 2, modifier = Modifier.fillMaxWidth())
        Text("Relays", style = MaterialTheme.typography.labelLarge)
        relays.toList().forEach { url ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(url, Modifier.weight(1f))
                TextButton(onClick = { relays.remove(url) }) { Text("Remove") }
            }
        }
        RelayUrlEditField(onAdd = { if (it.url !in relays) relays.add(it.url) }, modifier = Modifier.fillMaxWidth(), accountViewModel = accountViewModel, nav = nav)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                enabled = !busy && fits && name.value.isNotBlank() && relays.isNotEmpty(),
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            val id = account.concord.createConcordCommunity(name.value, about.value, icon.value, banner.value, relays.toList())
                            onDone()
                            nav.nav(Route.ConcordServer(id))
                        } catch (e: Exception) {
                            error = e.message ?: e.javaClass.simpleName
                        } finally {
                            busy = false
                        }
                    }
                },
            ) { Text("Create") }
            OutlinedButton(onClick = onDone) { Text("Cancel") }
        }
    }
}

/** A community picture: tap to pick a file, which is uploaded encrypted; the picture shows once it opens. */
@Composable
internal fun ConcordImagePicker(
    pointer: MutableState<ImagePointer?>,
    accountViewModel: AccountViewModel,
    hint: String,
    banner: Boolean,
) {
    val notice = rememberLongNotice()
    val scope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    val model = rememberConcordImageModel(pointer.value, accountViewModel)
    if (picking) {
        GallerySelectSingle(true) { media ->
            picking = false
            if (media != null) {
                uploading.value = true
                scope.launch {
                    if (banner) {
                        uploadConcordBanner(pointer, accountViewModel, media, notice, uploading)
                    } else {
                        uploadConcordIcon(pointer, accountViewModel, media, notice, uploading)
                    }
                }
            }
        }
    }
    val shape = (if (banner) Modifier.width(360.dp).height(120.dp) else Modifier.size(96.dp).clip(CircleShape)).background(MaterialTheme.colorScheme.surfaceVariant)
    Box(shape.clickable(enabled = !uploading.value) { picking = true }, contentAlignment = Alignment.Center) {
        if (model != null) {
            AsyncImage(model, hint, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            Text(hint, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
        }
        if (uploading.value) CircularProgressIndicator()
    }
}
