/*
 * Loads a published show event by its address and presents an editable form prefilled from its
 * stored settings; saving rebuilds the settings content and publishes it through a background
 * signer. DrssShowEditScreen resolves the address to a cached note, subscribes so relays can fill
 * it in, and observes it as a flow of DrssShowEvent. DrssShowForm keeps each field as local
 * Compose state keyed on that event, while Field and SlotField are thin single-line text-field
 * wrappers. saveDrssShowSigned wraps the name and on-air values in mutable state and runs
 * DrssShowUpdateSigner with them.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.drss.DrssShowSettings
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.amethyst.commons.drss.DrssShowSlot
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_schedule_add_slot
import com.bririria.amethyst.commons.resources.drss_show_edit_title
import com.bririria.amethyst.commons.resources.drss_show_field_language
import com.bririria.amethyst.commons.resources.drss_show_field_name
import com.bririria.amethyst.commons.resources.drss_show_field_products
import com.bririria.amethyst.commons.resources.drss_show_field_retention
import com.bririria.amethyst.commons.resources.drss_show_field_tags
import com.bririria.amethyst.commons.resources.drss_show_field_voice
import com.bririria.amethyst.commons.resources.drss_show_on_air
import com.bririria.amethyst.commons.resources.drss_show_runs_on_drss
import com.bririria.amethyst.commons.resources.drss_show_save
import com.bririria.amethyst.commons.resources.drss_show_schedule
import com.bririria.amethyst.commons.resources.drss_show_slot_part
import com.bririria.amethyst.commons.resources.drss_show_slot_time
import com.bririria.amethyst.commons.resources.drss_show_slot_zone
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.SpellCheckedOutlinedTextField
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.drss.show.DrssShowEvent
import com.bririria.quartz.nip01Core.core.Address

import kotlinx.coroutines.flow.mapLatest

/** Edit a published show definition (name/language/voice/schedule/tags/products/retention/on-air). */
@Composable
fun DrssShowEditScreen(
    showAddress: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // If the string does not parse, Address.parse yields null and the screen returns without
    // drawing anything. Keying remember on showAddress means parsing reruns only when the address
    // changes.
    val address = remember(showAddress) { Address.parse(showAddress) } ?: return
    val note = remember(address) { LocalCache.getOrCreateAddressableNote(address) }
    // Asks the account's event finder to fetch this note's event, so a show that is not cached yet
    // can still arrive later.
    EventFinderFilterAssemblerSubscription(note, accountViewModel.account, accountViewModel.dataSources().eventFinder)
    val flow =
        remember(note) { note.flow().metadata.stateFlow.mapLatest { it.note.event as? DrssShowEvent } }
    // Seeds the state with the event already in the cache, so a cached show appears on the first
    // frame without waiting for the flow.
    val loaded by flow.collectAsStateWithLifecycle(note.event as? DrssShowEvent)
    DrssScreenFrame(stringRes(Res.string.drss_show_edit_title), nav) {
        // Until a show event is loaded, the frame shows only its title and no form.
        val show = loaded ?: return@DrssScreenFrame
        DrssShowForm(show, accountViewModel, nav)
    }
}

@Composable
private fun DrssShowForm(
    show: DrssShowEvent,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Every piece of form state below is keyed on show, so a newer version of the event resets all
    // fields and throws away unsaved edits.
    val settings = remember(show) { DrssShowSettings.of(show) }
    // The name falls back in order: the settings name, then the event's show name, then its d tag.
    var name by remember(show) { mutableStateOf(settings.name ?: show.showName() ?: show.dTag()) }
    var language by remember(show) { mutableStateOf(settings.language ?: "") }
    var voice by remember(show) { mutableStateOf(settings.voice ?: "") }
    // Lists are edited as comma-joined text; on save the text is split on commas again, so
    // ["news", "tech"] becomes "news, tech" here.
    var tags by remember(show) { mutableStateOf(settings.tags.joinToString(", ")) }
    var products by remember(show) { mutableStateOf(settings.products.joinToString(", ")) }
    // A missing retention becomes empty text, which toIntOrNull turns back into null on save.
    var retention by remember(show) { mutableStateOf(settings.retentionHours?.toString() ?: "") }
    var onAir by remember(show) { mutableStateOf(show.isActive()) }
    // A snapshot list copied from the stored schedule, so adding, removing or replacing a slot
    // triggers recomposition.
    val slots = remember(show) { mutableStateListOf(*settings.schedule.toTypedArray()) }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringRes(Res.string.drss_show_on_air), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Switch(checked = onAir, onCheckedChange = { onAir = it })
        }
        Field(name, { name = it }, stringRes(Res.string.drss_show_field_name))
        Field(language, { language = it }, stringRes(Res.string.drss_show_field_language))
        Field(voice, { voice = it }, stringRes(Res.string.drss_show_field_voice))
        Field(tags, { tags = it }, stringRes(Res.string.drss_show_field_tags))
        Field(products, { products = it }, stringRes(Res.string.drss_show_field_products))
        // Non-digit characters are stripped as they are typed, so "48h" becomes "48". A digit
        // string too long for Int makes toIntOrNull return null on save.
        Field(retention, { retention = it.filter { c -> c.isDigit() } }, stringRes(Res.string.drss_show_field_retention), KeyboardType.Number)

        Text(stringRes(Res.string.drss_show_schedule), style = MaterialTheme.typography.titleMedium)
        // Each edit replaces the slot at its index with a modified copy instead of changing the
        // slot in place, so the snapshot list sees the update.
        slots.forEachIndexed { index, slot ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SlotField(slot.part ?: "", { slots[index] = slot.copy(part = it) }, stringRes(Res.string.drss_show_slot_part), Modifier.weight(1f))
                SlotField(slot.time, { slots[index] = slot.copy(time = it) }, stringRes(Res.string.drss_show_slot_time), Modifier.weight(0.8f))
                SlotField(slot.zone ?: "", { slots[index] = slot.copy(zone = it) }, stringRes(Res.string.drss_show_slot_zone), Modifier.weight(1.4f))
                // Removing a slot shifts every later slot down one index, and the next
                // recomposition rebuilds the rows with the new indices.
                IconButton(onClick = { slots.removeAt(index) }) { Icon(Icons.Default.Close, null) }
            }
        }
        // A new slot starts with an empty time and takes the zone of the last slot, or null when
        // the list is empty.
        TextButton(onClick = { slots.add(DrssShowSlot(time = "", zone = slots.lastOrNull()?.zone)) }) {
            Icon(Icons.Default.Add, null); Text(stringRes(Res.string.drss_schedule_add_slot))
        }
        Text(
            stringRes(Res.string.drss_show_runs_on_drss),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.grayText,
        )

        // The button is disabled while the name is blank; other fields may be empty.
        Button(
            modifier = Modifier.align(Alignment.End),
            enabled = name.isNotBlank(),
            onClick = {
                val newContent =
                    DrssShowSettings.edit(
                        content = show.content,
                        name = name.trim(),
                        language = language,
                        voice = voice,
                        tags = tags.split(","),
                        products = products.split(","),
                        schedule = slots.filter { it.time.isNotBlank() },
                        retentionHours = retention.toIntOrNull(),
                    )
                val signer = accountViewModel.account
                accountViewModel.launchSigner {
                    // The signer account is read before launching, and nav.popBack runs right
                    // after the launch call, so the screen closes without waiting for signing or
                    // publishing to finish. The content carries the trimmed name, while this call
                    // receives the name as typed.
                    saveDrssShowSigned(accountViewModel, signer, show, newContent, name, onAir)
                }
                nav.popBack()
            },
        ) { Text(stringRes(Res.string.drss_show_save)) }
    }
}

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // A full-width, single-line field whose keyboard type defaults to text; the retention field
    // passes a number keyboard instead.
    SpellCheckedOutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = true)
}

@Composable
private fun SlotField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
) {
    // Unlike Field, this one takes the caller's modifier, so each schedule row can weight its
    // part, time and zone columns.
    SpellCheckedOutlinedTextField(value, onChange, modifier = modifier, label = { Text(label) }, singleLine = true)
}

/** Signs and publishes the edited [show] with [content] as its settings, [name] and the on-air state. */
internal suspend fun saveDrssShowSigned(
    model: BaseAccountViewModel,
    account: Account,
    show: DrssShowEvent,
    content: String,
    name: String,
    onAir: Boolean,
) = DrssShowUpdateSigner(model, account, show, content, mutableStateOf(name), mutableStateOf(onAir)).run()
