/*
 * A NIP-87 mint screen. It fetches mint announcements and mint recommendations once, observes both
 * from the local cache, and builds a directory counting recommendations overall and among follows.
 * Below the directory are the account's own recommendations, taken from the same recommendation
 * flow, with a field to publish a new one and a dialog to delete one by a NIP-09 deletion request.
 * Publishing and deleting only sign and send events; neither list is edited locally.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.nip60Cashu.CashuMintDirectory
import com.bririria.amethyst.commons.model.nip60Cashu.CashuMintDirectoryEntry
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent
import com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent
import kotlinx.coroutines.launch

private typealias Singletons = ComposableSingletonsCashuMintRecommendationsScreen

/** One of the account's mint recommendations: the mint's [url], the [review], and its [event] once published. */
data class CashuMintRecommendation(
    val url: String,
    val review: String,
    val event: MintRecommendationEvent?,
)

/** A recommendation that is no event (for previews). */
internal fun fakeRecommendation(
    url: String,
    review: String = "",
) = CashuMintRecommendation(url, review, null)

private fun isMintUrl(url: String) = Regex("^https?://[^\\s/]+.*").matches(url.trim())

/**
 * The Cashu mint directory (NIP-87): every mint announced (kind 38172) or recommended (kind 38000),
 * with how many users and follows recommend it; below it the account's own recommendations, to add
 * and delete.
 */
@Composable
fun CashuMintRecommendationsScreen(
    accountViewModel: AccountViewModel,
    onBack: () -> Unit,
) {
    val account = accountViewModel.account
    val scope = rememberCoroutineScope()
    /**
     * Runs once while the screen stays composed. It fetches all announcements, plus
     * recommendations tagged with the announcement kind.
     */
    LaunchedEffect(Unit) {
        account.fetchOnce(Filter(kinds = listOf(CashuMintEvent.KIND)))
        account.fetchOnce(Filter(kinds = listOf(MintRecommendationEvent.KIND), tags = mapOf("k" to listOf(CashuMintEvent.KIND.toString()))))
    }
    /**
     * Remembered so each cache flow is created once; both read as empty lists until the cache
     * emits.
     */
    val announcements by remember { LocalCache.observeEvents<CashuMintEvent>(Filter(kinds = listOf(CashuMintEvent.KIND))) }.collectAsState(emptyList())
    val recommendations by remember { LocalCache.observeEvents<MintRecommendationEvent>(Filter(kinds = listOf(MintRecommendationEvent.KIND))) }.collectAsState(emptyList())
    val follows by account.kind3FollowList.flow.collectAsState()
    /**
     * Recomputed only when announcements, recommendations or follows change. follows.authors lets
     * the directory count recommenders the account follows.
     */
    val directory = remember(announcements, recommendations, follows) { CashuMintDirectory.entries(announcements, recommendations, follows.authors) }
    /**
     * Own recommendations: authored by this account, aimed at the mint kind, and carrying a mint
     * URL; events without a URL are dropped. This list is rebuilt on every recomposition.
     */
    val mine =
        recommendations
            .filter { it.pubKey == account.pubKey && it.recommendedKind() == CashuMintEvent.KIND }
            .mapNotNull { e -> e.mintUrl()?.let { CashuMintRecommendation(it, e.content, e) } }
    var newUrl by remember { mutableStateOf("") }
    /**
     * A non-null value opens the confirm dialog for that recommendation.
     */
    var toDelete by remember { mutableStateOf<CashuMintRecommendation?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Singletons.`lambda$-1089064261`)
            Text("Cashu mints", style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            item { Text("Mint directory", style = MaterialTheme.typography.titleMedium) }
            item(content = Singletons.`lambda$-1566273163`)
            if (directory.isEmpty()) item { Text("No mint announced or recommended yet", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The "dir-" and "mine-" prefixes keep a mint that appears in both lists from
            // repeating a key in the one LazyColumn.
            items(directory, key = { "dir-" + it.url }) { MintDirectoryRow(it) }
            item(content = Singletons.`lambda$-745285827`)
            item { Row { Singletons.`lambda$1255823195`() } }
            item(content = Singletons.`lambda$-1566273163`)
            if (mine.isEmpty()) {
                item(content = Singletons.`lambda$530077114`)
            } else {
                items(mine, key = { "mine-" + it.url }) { RecommendationRow(it, onDelete = { toDelete = it }) }
            }
            item(content = Singletons.`lambda$-745285827`)
            item {
                // Enabled only while the field passes isMintUrl. On tap, the trimmed URL is
                // captured, the field cleared at once, and a recommendation with an empty review
                // is signed and sent in the background.
                AddRecommendationRow(newUrl, { newUrl = it }, isMintUrl(newUrl)) {
                    val url = newUrl.trim()
                    newUrl = ""
                    scope.launch { account.sendAutomatic(account.sign(MintRecommendationEvent.build(url, ""))) }
                }
            }
            item {
                // Leaves out mints the account already recommends, comparing both sides after
                // normalizeUrl, so URLs that normalize alike count as one mint.
                val mineUrls = mine.map { CashuMintDirectory.normalizeUrl(it.url) }.toSet()
                RecommendationSuggestionList(directory.map { it.url }.filter { CashuMintDirectory.normalizeUrl(it) !in mineUrls }) { newUrl = it }
            }
        }
    }

    /**
     * The dialog closes before anything is sent. A recommendation without an event only closes it;
     * one with an event gets a signed deletion request for that event.
     */
    toDelete?.let { recommendation ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = Singletons.`lambda$-1267356054`,
            text = { Text(recommendation.url) },
            confirmButton = {
                TextButton(
                    onClick = {
                        toDelete = null
                        recommendation.event?.let { event -> scope.launch { account.sendAutomatic(account.sign(DeletionRequestEvent.build(listOf(event)))) } }
                    },
                    content = Singletons.`lambda$-1899142639`,
                )
            },
            dismissButton = { TextButton(onClick = { toDelete = null }, content = Singletons.`lambda$-1972727217`) },
        )
    }
}

/** A mint of the directory: its url, network and NUTs when announced, and how many (follows) recommend it. */
@Composable
private fun MintDirectoryRow(entry: CashuMintDirectoryEntry) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("mint_directory_row")) {
        Text(entry.url, style = MaterialTheme.typography.bodyLarge)
        // Announced mints show their network, or "unknown network" when none is given, and their
        // NUTs joined by bare commas, for example "NUTs 4,5,7".
        val announced = entry.announcement?.let { "${it.network() ?: "unknown network"}, NUTs ${it.nuts().joinToString(",")}" } ?: "Not announced"
        Text(
            "$announced · recommended by ${entry.recommendationCount} (${entry.followsRecommendationCount} you follow)",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun EmptyRecommendationsHint() {
    Column(content = Singletons.`lambda$-1212050662`)
}

/** A field for a mint's url and the button that recommends it, enabled once [isValidated]. */
@Composable
internal fun AddRecommendationRow(
    mintUrl: String,
    onAddChange: (String) -> Unit,
    isValidated: Boolean,
    onAdd: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            mintUrl,
            onAddChange,
            label = Singletons.`lambda$87375796`,
            placeholder = Singletons.`lambda$263704053`,
            singleLine = true,
            modifier = Modifier.weight(1f).testTag("mint_recommend_field"),
        )
        Button(onClick = onAdd, enabled = isValidated, content = addMintButtonIcon)
    }
}

/** Mints of the directory the account has not recommended, to pick one into the field. */
@Composable
internal fun RecommendationSuggestionList(
    urls: List<String>,
    onPick: (String) -> Unit,
) {
    Column {
        // Shows at most the first five URLs in the given order. Picking one only fills the field;
        // nothing is published until Add.
        urls.take(5).forEach { url -> SuggestionChip(onClick = { onPick(url) }, label = { Text(url) }) }
    }
}

/** One of the account's recommendations, its review if any, and its delete button. */
@Composable
internal fun RecommendationRow(
    summary: CashuMintRecommendation,
    onDelete: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(summary.url, style = MaterialTheme.typography.bodyLarge)
            // A blank review hides the second line, so recommendations sent from the add row,
            // whose review is empty, show only their URL.
            if (summary.review.isNotBlank()) Text(summary.review, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onDelete, content = Singletons.`lambda$-1580113720`)
    }
}
