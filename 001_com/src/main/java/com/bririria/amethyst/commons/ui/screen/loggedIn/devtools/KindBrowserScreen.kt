/*
 * Shows a searchable list of the event kinds in the KindNames registry and opens the kind usage
 * route for whichever kind is tapped. The registry is sorted by kind number once. On each change
 * of the saved query it is filtered through filterKinds, and the result feeds a LazyColumn of
 * KindRow entries. A typed number in 0..65535 that the registry lacks gets one extra row that
 * navigates the same way.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.devtools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.devtools_kind_custom
import com.bririria.amethyst.commons.resources.devtools_kind_lookup_title
import com.bririria.amethyst.commons.resources.devtools_kind_nip
import com.bririria.amethyst.commons.resources.devtools_kind_search
import com.bririria.amethyst.commons.resources.devtools_kinds_count
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.kindName
import com.bririria.quartz.kinds.KindName
import com.bririria.quartz.kinds.KindNames

/**
 * Searchable catalog of all known event kinds (from the KindNames registry).
 * Tapping a kind pushes [Route.DevToolsKindUsage].
 */
@Composable
fun KindBrowserScreen(nav: INav) {
    // rememberSaveable keeps the typed query when the screen is recreated, so the filtered list
    // survives rotation.
    var query by rememberSaveable { mutableStateOf("") }

    // The list is built once per composition and sorted by kind number; pairs let the list items
    // destructure the entry and key on the kind.
    val all =
        remember {
            KindNames.names.entries
                .sortedBy { it.key }
                .map { it.key to it.value }
        }
    // Filtering reruns only when the query changes; a blank query returns the whole sorted list
    // unchanged.
    val matches = remember(query) { filterKinds(all, query) }
    // The query is trimmed before parsing, so " 30023 " gives 30023, while "70000" or "abc" give
    // null and no custom row appears.
    val typedKind = query.trim().toIntOrNull()?.takeIf { it in 0..65535 }

    Scaffold(topBar = { TopBarWithBackButton(stringRes(Res.string.devtools_kind_lookup_title), nav) }) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The search field and the match count share one item, so both scroll away with the
            // list.
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringRes(Res.string.devtools_kind_search)) },
                    leadingIcon = { Icon(symbol = MaterialSymbols.Search, contentDescription = null) },
                    singleLine = true,
                )
                // The count is passed twice: once to pick the plural form and once as the number
                // shown in the text.
                Text(
                    pluralStringRes(Res.plurals.devtools_kinds_count, matches.size, matches.size),
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // Kinds missing from the registry can still be looked up by the typed number.
            if (typedKind != null && KindNames.infoFor(typedKind) == null) {
                // A registered number needs no extra row, because its own row already matches
                // through the kind prefix rule in filterKinds.
                item {
                    // The lambda is remembered per nav and typedKind, so the row keeps the same
                    // click handler until the typed number changes.
                    val onClick = remember(nav, typedKind) { { nav.nav(Route.DevToolsKindUsage(typedKind)) } }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            symbol = MaterialSymbols.TravelExplore,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            stringRes(Res.string.devtools_kind_custom, typedKind),
                            modifier = Modifier.padding(start = 12.dp),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    HorizontalDivider()
                }
            }

            // Registry keys come from a map and so are unique, which keeps these item keys stable
            // and free of collisions.
            items(matches, key = { it.first }) { (kind, info) ->
                val onClick = remember(nav, kind) { { nav.nav(Route.DevToolsKindUsage(kind)) } }
                KindRow(kind = kind, info = info, onClick = onClick)
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}

/**
 * Lays out one entry: a fixed 72dp monospace number column, then the name filling the remaining
 * width, then an optional NIP badge at the end.
 */
@Composable
private fun KindRow(
    kind: Int,
    info: KindName,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(kind.toString(), modifier = Modifier.width(72.dp), fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
        Column(Modifier.weight(1f)) {
            // The label comes from kindName(kind) rather than from info.name, even though
            // filtering matches on info.name.
            Text(kindName(kind), style = MaterialTheme.typography.bodyMedium)
        }
        // The badge is drawn only when the registry entry has a NIP.
        info.nip?.let {
            Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                Text(
                    stringRes(Res.string.devtools_kind_nip, it),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Matches entries case-insensitively against the trimmed query and keeps the registry's sorted
 * order.
 */
private fun filterKinds(
    all: List<Pair<Int, KindName>>,
    query: String,
): List<Pair<Int, KindName>> {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return all
    // "nip-" is stripped before "nip", so both "nip-23" and "nip23" reduce to "23", and "nip 23"
    // trims to "23". A bare "23" stays "23", which lets a plain number also match NIP 23.
    val nip = q.removePrefix("nip-").removePrefix("nip").trim()
    // An entry is kept if any of three rules holds. Its number starts with the query, so "1" keeps
    // kind 1 and kind 10002. Its name contains the query. Or its NIP equals the stripped value
    // exactly.
    return all.filter { (kind, info) ->
        kind.toString().startsWith(q) ||
            info.name.lowercase().contains(q) ||
            info.nip?.lowercase() == nip
    }
}
