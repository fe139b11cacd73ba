/*
 * Shows a live survey of one event kind across a set of relays. A KindSampler, built per kind,
 * samples in a coroutine the screen starts and publishes its progress as a state flow. The screen
 * redraws a summary line and two lists of variants, by client and by shape, each time that state
 * changes.
 */
package com.bririria.amethyst.desktop.ui.devtools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.devtools.KindSampler
import com.bririria.amethyst.commons.devtools.KindVariant
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.kindName
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** How [kind] is used on the [relays]: a sample of its events, by client and by shape (Route.DevToolsKindUsage). */
@Composable
fun KindUsageScreen(
    kind: Int,
    client: INostrClient,
    relays: Set<NormalizedRelayUrl>,
    nav: INav,
) {
    // Keyed only on kind. A new client or relay set on recomposition keeps the sampler made with
    // the first ones, while a new kind makes a fresh sampler.
    val sampler = remember(kind) { KindSampler(client, relays) }
    // Keyed on the sampler, so sampling starts once per sampler. Its coroutine is cancelled when
    // the kind changes or the screen leaves composition.
    LaunchedEffect(sampler) { sampler.sample(kind) }
    val state by sampler.state.collectAsState()
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("Kind $kind · ${kindName(kind)}", nav)
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(
                "${state.phase.name}: ${state.relaysAnswered} of ${state.relaysTotal} relays answered, " +
                    "${state.relaysWithEvents} with events; ${state.events} events",
                style = MaterialTheme.typography.titleSmall,
            )
            Variants("By client", state.byClient) { it.client ?: "(no client tag)" }
            Variants("By shape (tags | content)", state.byShape) { it.key }
        }
    }
}

@Composable
private fun Variants(
    title: String,
    variants: List<KindVariant>,
    name: (KindVariant) -> String,
) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
    variants.forEach { variant ->
        Text("${name(variant)}: ${variant.count} events, ${variant.authors} authors", fontFamily = FontFamily.Monospace)
        // Shows at most the first 120 characters of the variant's example event, so a long note
        // does not fill the list.
        Text(variant.example.content.take(120), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 16.dp, bottom = 4.dp))
    }
}
