/*
 * Shows one relay as a tappable card. Its header folds connection, auth and dialect state into a
 * colored dot, a status label and icons, and its expanded body lists the fields of the relay's
 * info document. RelayStatusBar collects four sources: connected relays, per-relay auth snapshots,
 * the buzz relay set and the loaded relay info. It narrows each source to this relay through
 * derived state and passes the result to health for the color and label. LiveDot, Chip and
 * InfoLine are private building blocks that only draw what they are given, and the expanded flag
 * is local UI state toggled by a tap anywhere on the card.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.buzz.BuzzRelayDialect
import com.bririria.amethyst.commons.model.nip11RelayInfo.loadRelayInfo
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.collapse
import com.bririria.amethyst.commons.resources.limitations
import com.bririria.amethyst.commons.resources.relay_monitor_supported_nips
import com.bririria.amethyst.commons.resources.relay_status_auth_failed
import com.bririria.amethyst.commons.resources.relay_status_auth_nip42
import com.bririria.amethyst.commons.resources.relay_status_auth_required
import com.bririria.amethyst.commons.resources.relay_status_authenticated
import com.bririria.amethyst.commons.resources.relay_status_authenticating
import com.bririria.amethyst.commons.resources.relay_status_buzz
import com.bririria.amethyst.commons.resources.relay_status_connected
import com.bririria.amethyst.commons.resources.relay_status_connected_authenticated
import com.bririria.amethyst.commons.resources.relay_status_connection
import com.bririria.amethyst.commons.resources.relay_status_dialect
import com.bririria.amethyst.commons.resources.relay_status_dialect_buzz
import com.bririria.amethyst.commons.resources.relay_status_dialect_vanilla
import com.bririria.amethyst.commons.resources.relay_status_disconnected
import com.bririria.amethyst.commons.resources.relay_status_expand_details
import com.bririria.amethyst.commons.resources.relay_status_host
import com.bririria.amethyst.commons.resources.relay_status_latency
import com.bririria.amethyst.commons.resources.relay_status_not_authenticated
import com.bririria.amethyst.commons.resources.relay_status_payment_required
import com.bririria.amethyst.commons.resources.relay_status_restricted_writes
import com.bririria.amethyst.commons.resources.software
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.allGoodColor
import com.bririria.amethyst.commons.ui.theme.warningColor
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.client.auth.RelayAuthSnapshot
import com.bririria.quartz.nip01Core.relay.client.stats.RelayStat
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/**
 * Relay status bar driven by the live relay state of the pool and the NIP-42 auth state.
 * The dot is red when the socket is closed or auth failed, amber while authenticating and
 * green otherwise. Tapping it expands the NIP-11 details of the relay.
 */
@Composable
fun RelayStatusBar(
    relay: NormalizedRelayUrl,
    accountViewModel: AccountViewModel,
) {
    val account = accountViewModel.account
    // These flows are collected with lifecycle awareness, so they are gathered only while the host
    // lifecycle is active enough; otherwise the last collected value stays in place.
    val connected by account.client.connectedRelaysFlow().collectAsStateWithLifecycle()
    val authStates by accountViewModel.host.relayAuthState.collectAsStateWithLifecycle()
    val buzzRelays by BuzzRelayDialect.flow.collectAsStateWithLifecycle()
    val nip11 by loadRelayInfo(relay)

    // derivedStateOf reads the collected set and notifies readers only when this relay's
    // membership flips, not on changes to other relays. Keying remember by relay gives a new relay
    // a fresh derivation.
    val isConnected by remember(relay) { derivedStateOf { relay in connected } }
    val phase by remember(relay) {
        // A relay with no auth entry counts as IDLE, which health then treats as plainly connected
        // or disconnected.
        derivedStateOf { authStates[relay]?.phase ?: RelayAuthSnapshot.Phase.IDLE }
    }
    // The buzz chip and the dialect row both depend only on whether this relay is in the dialect
    // flow's set.
    val isBuzz by remember(relay) { derivedStateOf { relay in buzzRelays } }
    // The stats object is looked up again only when the relay changes or the connection flips.
    // Between those events the same object is kept, and its pingInMs is read at each recomposition
    // of the details.
    val stats = remember(relay, isConnected) { accountViewModel.host.relayStats[relay] }

    // Color and label come from one decision, so the dot and the status text always agree.
    val (color, label) = health(isConnected, phase)

    // This flag is not keyed by relay, so the open or closed state is kept if the same card is
    // recomposed with another relay.
    var expanded by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        // clickable comes before padding, so the padded area is part of the touch target and a tap
        // anywhere on the card toggles the details.
        Column(
            modifier = Modifier.clickable { expanded = !expanded }.padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dot pulses while authenticating, or while connected in any phase but
                // AUTH_FAILED. For example, connected and IDLE gives a pulsing green dot, and
                // connected with AUTH_FAILED gives a steady red one. Disconnected while
                // AUTHENTICATING gives a pulsing red dot, because health checks the connection
                // first.
                LiveDot(color, pulsing = phase == RelayAuthSnapshot.Phase.AUTHENTICATING || (isConnected && phase != RelayAuthSnapshot.Phase.AUTH_FAILED))
                Column(modifier = Modifier.weight(1f)) {
                    // A missing or blank relay name falls back to the relay URL.
                    Text(
                        text = nip11.name?.takeIf { it.isNotBlank() } ?: relay.url,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(text = label, color = color, style = MaterialTheme.typography.bodySmall)
                }
                if (isBuzz) Chip(stringRes(Res.string.relay_status_buzz), MaterialSymbols.Bolt)
                // Only the AUTHENTICATED phase shows the closed lock in the good color; every
                // other phase, AUTHENTICATING included, shows the open lock in the muted color.
                Icon(
                    if (phase == RelayAuthSnapshot.Phase.AUTHENTICATED) MaterialSymbols.Lock else MaterialSymbols.LockOpen,
                    if (phase == RelayAuthSnapshot.Phase.AUTHENTICATED) stringRes(Res.string.relay_status_authenticated) else stringRes(Res.string.relay_status_not_authenticated),
                    Modifier.size(16.dp),
                    if (phase == RelayAuthSnapshot.Phase.AUTHENTICATED) MaterialTheme.colorScheme.allGoodColor else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Icon(
                    if (expanded) MaterialSymbols.ExpandLess else MaterialSymbols.ExpandMore,
                    if (expanded) stringRes(Res.string.collapse) else stringRes(Res.string.relay_status_expand_details),
                    Modifier.size(20.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The detail rows below animate in and out, and each optional relay info field adds a
            // row only when it has content.
            AnimatedVisibility(visible = expanded) {
                Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    InfoLine(stringRes(Res.string.relay_status_host), relay.url)
                    InfoLine(stringRes(Res.string.relay_status_connection), if (isConnected) stringRes(Res.string.relay_status_connected) else stringRes(Res.string.relay_status_disconnected))
                    // The enum name becomes readable text, e.g. AUTH_FAILED reads "auth failed";
                    // this value is not taken from string resources.
                    InfoLine(stringRes(Res.string.relay_status_auth_nip42), phase.name.lowercase().replace('_', ' '))
                    InfoLine(stringRes(Res.string.relay_status_dialect), if (isBuzz) stringRes(Res.string.relay_status_dialect_buzz) else stringRes(Res.string.relay_status_dialect_vanilla))
                    // Latency appears only for a positive ping, so a value of 0 hides the row.
                    if (stats.pingInMs > 0) InfoLine(stringRes(Res.string.relay_status_latency), "${stats.pingInMs} ms")
                    // A present version is appended after a space, e.g. software "abc" with
                    // version "1.2" reads "abc 1.2". Without a version only the software name
                    // shows, and blank software hides the row.
                    nip11.software?.takeIf { it.isNotBlank() }?.let { InfoLine(stringRes(Res.string.software), it + (nip11.version?.let { " $it" } ?: "")) }
                    // Supported NIP numbers are joined with commas, e.g. "1, 11, 42"; an empty or
                    // missing list hides the row.
                    nip11.supported_nips?.takeIf { it.isNotEmpty() }?.let { InfoLine(stringRes(Res.string.relay_monitor_supported_nips), it.joinToString(", ")) }
                    // These labels are resolved before the limitation block, so the list builder
                    // only adds ready strings.
                    val authRequired = stringRes(Res.string.relay_status_auth_required)
                    val paymentRequired = stringRes(Res.string.relay_status_payment_required)
                    val restrictedWrites = stringRes(Res.string.relay_status_restricted_writes)
                    val limitationsLabel = stringRes(Res.string.limitations)
                    nip11.limitation?.let { lim ->
                        val parts = buildList {
                            // The flags are nullable, so only an explicit true adds a part, and
                            // null and false are treated alike. If none is true, parts stays empty
                            // and no limitations row is drawn.
                            if (lim.auth_required == true) add(authRequired)
                            if (lim.payment_required == true) add(paymentRequired)
                            if (lim.restricted_writes == true) add(restrictedWrites)
                        }
                        if (parts.isNotEmpty()) InfoLine(limitationsLabel, parts.joinToString(", "))
                    }
                    // The free-text description goes full width under the rows, without a label.
                    nip11.description?.takeIf { it.isNotBlank() }?.let {
                        Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Draws the 10 dp status dot; alpha is applied before clipping and background, so the whole circle
 * fades.
 */
@Composable
private fun LiveDot(
    color: Color,
    pulsing: Boolean,
) {
    // While pulsing, alpha swings between 0.35 and 1 over 800 ms each way with reverse repeat, so
    // one full fade out and back takes 1600 ms. The transition exists in the composition only
    // while pulsing. When pulsing stops the dot sits at full opacity, and a later start begins
    // again from 0.35.
    val alpha = if (pulsing) {
        rememberInfiniteTransition(label = "relayDot").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(800),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "relayDotAlpha",
        ).value
    } else {
        1f
    }
    Box(
        modifier = Modifier.size(10.dp).alpha(alpha).clip(CircleShape).background(color),
    )
}

/**
 * Small pill with an icon and a bold label in the secondary container colors. The icon has no
 * content description because the label carries the meaning.
 */
@Composable
private fun Chip(
    label: String,
    symbol: MaterialSymbol,
) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Icon(symbol, null, Modifier.size(13.dp), MaterialTheme.colorScheme.onSecondaryContainer)
            Text(label, color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun InfoLine(
    label: String,
    value: String,
) {
    // Top alignment keeps the label on the first line when a long value wraps.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The 0.4 and 0.6 weights split the width left after the 12 dp gap, so labels take two
        // fifths and values three fifths.
        Text(text = label, modifier = Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Monospace keeps values such as URLs and NIP lists easy to scan.
        Text(text = value, modifier = Modifier.weight(0.6f), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * This function is composable because it reads theme colors. The order of checks is the priority:
 * a closed connection wins over any auth phase, then a failed auth, then authenticating, then
 * authenticated. IDLE and any other phase fall through to plain connected in the good color.
 */
@Composable
private fun health(
    connected: Boolean,
    phase: RelayAuthSnapshot.Phase,
): Pair<Color, String> =
    when {
        !connected -> MaterialTheme.colorScheme.error to stringRes(Res.string.relay_status_disconnected)
        phase == RelayAuthSnapshot.Phase.AUTH_FAILED -> MaterialTheme.colorScheme.error to stringRes(Res.string.relay_status_auth_failed)
        phase == RelayAuthSnapshot.Phase.AUTHENTICATING -> MaterialTheme.colorScheme.warningColor to stringRes(Res.string.relay_status_authenticating)
        phase == RelayAuthSnapshot.Phase.AUTHENTICATED -> MaterialTheme.colorScheme.allGoodColor to stringRes(Res.string.relay_status_connected_authenticated)
        else -> MaterialTheme.colorScheme.allGoodColor to stringRes(Res.string.relay_status_connected)
    }
