/*
 * Shows a small warning row under an addressable note when the relays holding it look stale by
 * their monitor reports. StaleRelayHint reads the note's relay set, builds one flow per relay via
 * latestRelayDiscoveryCreatedAt, and combines them into a list of newest report times.
 * isStaleByLatestMonitorReports then decides whether to show the hint, which is an icon and a
 * label in the warning color.
 */
package com.bririria.amethyst.commons.ui.note.elements

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.stale_relay_hint_icon_description
import com.bririria.amethyst.commons.resources.stale_relay_hint_label
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.getWarningColor
import com.bririria.quartz.nip01Core.core.AddressableEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip66RelayMonitor.discovery.RelayDiscoveryEvent
import com.bririria.quartz.utils.TimeUtils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * 14 days in seconds (1,209,600). With now = 2,000,000 the cutoff is 790,400, so the reports
 * [null, 500,000] are stale, while [null, 1,000,000] are not.
 */
private const val STALE_THRESHOLD_SECS = 14L * 24 * 60 * 60
/**
 * Event kind that the filter in latestRelayDiscoveryCreatedAt asks for.
 */
private const val MONITOR_REPORT_KIND = 30166

// Stale when no relay has a monitor report newer than the cutoff (missing reports count as stale).
fun isStaleByLatestMonitorReports(
    latestPerRelay: List<Long?>,
    now: Long,
    thresholdSecs: Long = STALE_THRESHOLD_SECS,
): Boolean =
    latestPerRelay.isNotEmpty() && latestPerRelay.all { it == null || it < now - thresholdSecs }

/**
 * Subtle hint shown under an addressable note's metadata row when every relay where the note
 * lives either has no monitor report or only reports whose `created_at` is older than 14 days.
 */
@Composable
fun StaleRelayHint(
    baseNote: Note,
    modifier: Modifier = Modifier,
) {
    val event = baseNote.event
    // Only addressable events get the hint; for any other event nothing is drawn.
    if (event !is AddressableEvent) return

    // Collected with lifecycle awareness, so relay changes recompose this composable while it is
    // visible.
    val noteRelays by baseNote
        .flow()
        .relays.stateFlow
        .collectAsStateWithLifecycle()
    val relays = noteRelays.note.relays
    if (relays.isEmpty()) return

    // Rebuild this Flow whenever the relay set changes.
    val combined: Flow<List<Long?>> =
        remember(relays) {
            if (relays.isEmpty()) {
                flowOf(emptyList())
            } else {
                // combine emits only after every relay flow has emitted once. Each emission is an
                // array in the same order as relays, turned into a list.
                combine(relays.map(::latestRelayDiscoveryCreatedAt)) { it.toList() }
            }
        }
    // Starts empty until the combined flow first emits.
    val latestPerRelay by combined.collectAsState(initial = emptyList())

    // Hides the hint until report data arrives, so it never flashes before the first emission.
    if (latestPerRelay.isEmpty()) return

    // The current time is read on each recomposition, so the cutoff only moves when this
    // composable recomposes.
    val now = TimeUtils.now()
    if (!isStaleByLatestMonitorReports(latestPerRelay, now)) return

    Row(modifier = modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            MaterialSymbols.Warning,
            contentDescription = stringRes(Res.string.stale_relay_hint_icon_description),
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.getWarningColor(),
        )
        Text(
            text = stringRes(Res.string.stale_relay_hint_label),
            modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.getWarningColor(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

private fun latestRelayDiscoveryCreatedAt(relay: NormalizedRelayUrl): Flow<Long?> {
    val filter =
        Filter(
            kinds = listOf(MONITOR_REPORT_KIND),
            tags = mapOf("d" to listOf(relay.url)),
            limit = 1,
        )
    // maxOfOrNull yields null when no report exists, which the staleness check treats as stale.
    return LocalCache.observeEvents<RelayDiscoveryEvent>(filter).map { events -> events.maxOfOrNull { it.createdAt } }
}
