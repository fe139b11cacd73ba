/*
 * Lists the communities from concordChannelList.liveCommunities, and each row opens its community
 * on tap. A row prefers the live session state's name and icon over the stored entry's. A text
 * field hands a trimmed invite link to the invite route. A creating flag swaps the create button
 * for ConcordCreateForm, whose onDone clears that flag again. The form keeps its fields in
 * remembered state and passes them to ConcordMetadataFields and ConcordRelayListEditor for
 * editing; on Create it calls account.concord.createConcordCommunity, then closes itself and opens
 * the new community.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.concord_create_title
import com.bririria.amethyst.commons.resources.concord_home_title
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.platform.rememberConcordImageModel
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ImagePointer
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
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
    // Holds the raw pasted text; it is trimmed only when Open is pressed, so "  link " is opened
    // as "link".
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
                // A community without a session collects a remembered flow that holds null, so the
                // row falls back to the entry's name and a null icon model.
                val state by (account.concordSessions.sessionFor(entry.id)?.state ?: remember { kotlinx.coroutines.flow.MutableStateFlow(null) }).collectAsStateWithLifecycle()
                RobohashFallbackAsyncImage(entry.id, rememberConcordImageModel(state?.icon, accountViewModel), entry.name, Modifier.size(40.dp).clip(CircleShape))
                // A blank live name counts as missing: a state name of "" shows entry.name
                // instead.
                Text(state?.name?.ifBlank { null } ?: entry.name, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.titleMedium)
            }
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(link, { link = it }, label = { Text("Paste an invite link") }, singleLine = true, modifier = Modifier.weight(1f).testTag("concord_invite_link"))
            // Disabled while the field is empty or only whitespace.
            TextButton(onClick = { nav.nav(Route.ConcordInvite(link.trim())) }, enabled = link.isNotBlank()) { Text("Open") }
        }
        HorizontalDivider()
        if (creating) {
            // onDone closes the form; because its state is remembered inside it, leaving
            // composition discards the typed fields.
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
    // Seeded once with the outbox relays current at first composition; later changes to the outbox
    // list do not reach this copy.
    val relays = remember { mutableStateListOf<NormalizedRelayUrl>().apply { addAll(account.outboxRelays.flow.value) } }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringRes(Res.string.concord_create_title), style = MaterialTheme.typography.titleMedium)
        // The state holders are passed rather than their values, so the fields write straight into
        // this form's state.
        ConcordMetadataFields(name, about, icon, account.pubKey, accountViewModel, banner = banner)
        Text("Relays", style = MaterialTheme.typography.labelLarge)
        // The editor is handed a snapshot list. Adding a relay that is already present is ignored,
        // so the list never holds duplicates.
        ConcordRelayListEditor(relays.toList(), { relays.remove(it) }, { if (it !in relays) relays.add(it) }, accountViewModel, nav)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Create is enabled only when no create is running, the name passes concordNameFits
            // and is not blank, and at least one relay is listed. busy also keeps a second tap
            // from starting a second create.
            Button(
                enabled = !busy && concordNameFits(name.value) && name.value.isNotBlank() && relays.isNotEmpty(),
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // Relays go out as their URL strings; the returned id is the community
                            // to open.
                            val id = account.concord.createConcordCommunity(name.value, about.value, icon.value, banner.value, relays.map { it.url })
                            // On success only, the form closes before navigating.
                            onDone()
                            nav.nav(Route.ConcordServer(id))
                        } catch (e: Exception) {
                            // On failure the form stays open and shows the exception's message, or
                            // its class name when the message is null.
                            error = e.message ?: e.javaClass.simpleName
                        } finally {
                            // Reset on success and failure alike, which enables Create again.
                            busy = false
                        }
                    }
                },
            ) { Text("Create") }
            // Cancel only closes the form; nothing is published.
            OutlinedButton(onClick = onDone) { Text("Cancel") }
        }
    }
}
