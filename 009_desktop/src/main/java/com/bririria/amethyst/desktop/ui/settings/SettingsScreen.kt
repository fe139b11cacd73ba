/*
 * Filters the entries by the search text on every recomposition and lists the matches lazily. The
 * search text and a map of expanded ids are held here and given to SettingsItemContent, whose
 * result is called once for each row with the row's index.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.desktop.SettingsItemContent

/**
 * The Settings screen: a search field, then one [SettingsAccordionCard] per entry whose
 * [SettingsEntryMeta.matches] the search (all of them while it is empty).
 */
@Composable
fun SettingsScreen(entries: List<SettingsEntry>) {
    val query = remember { mutableStateOf("") }
    // Keyed by entry id and remembered outside the filter, so what it holds for an entry is not
    // lost while a search hides that entry.
    val expandedIds = remember { mutableStateMapOf<String, Boolean>() }
    val shown = entries.filter { it.meta.matches(query.value) }
    // Rebuilt only when the filtered list changes. filter returns a new list each time, but List
    // equality compares the same entry objects, so an unchanged result reuses the remembered
    // value.
    val item = remember(shown) { SettingsItemContent(shown, expandedIds, query) }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("Search settings") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("settings_search"),
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // The id is the row key, so ids must be unique among the shown entries; Compose
            // rejects duplicate keys.
            items(shown.size, key = { shown[it].meta.id }) { index -> item(this, index) }
        }
    }
}
