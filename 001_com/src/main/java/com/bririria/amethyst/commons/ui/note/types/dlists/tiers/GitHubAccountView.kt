/*
 * Renders a decentralized-list item as a GitHub account card: a kicker, then the avatar, handle
 * and byline, then icon buttons for the profile link. Below that come the remaining links, the
 * fields not yet shown and the governing definition line. GitHubAccountView builds the account
 * from the event tags against the governing definition, and it draws nothing if that fails. The
 * first github.com link becomes the profile and is kept out of the generic link buttons. IconLink
 * opens its href through the platform URI handler.
 */
package com.bririria.amethyst.commons.ui.note.types.dlists.tiers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.decentralizedLists.DListItemView
import com.bririria.amethyst.commons.decentralizedLists.DListLink
import com.bririria.amethyst.commons.decentralizedLists.ResolvedConcept
import com.bririria.amethyst.commons.decentralizedLists.tiers.githubAccountOf
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.dlist_github_repositories
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.types.dlists.DListDefinitionLine
import com.bririria.amethyst.commons.ui.note.types.dlists.DListKicker
import com.bririria.amethyst.commons.ui.note.types.dlists.DListLinkButtons
import com.bririria.amethyst.commons.ui.note.types.dlists.DListMoreFields
import com.bririria.amethyst.commons.ui.note.types.dlists.DListPicture
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event

@Composable
fun GitHubAccountView(
    event: Event,
    resolved: ResolvedConcept,
    hinted: DListItemView,
    links: List<DListLink>,
    openList: () -> Unit,
    accountViewModel: AccountViewModel,
) {
    val definition = resolved.governing
    // The parse is remembered per event and definition. A null result returns before anything is
    // emitted, so not even the kicker appears.
    val account = remember(event, definition) { githubAccountOf(event.tags, definition) } ?: return
    // Only the first github.com link is the profile, and any later github.com links stay in
    // others. With no match, profile is null and others holds every link.
    val profile = links.firstOrNull { it.host == "github.com" }
    // This removes every link that equals profile, so a duplicate of the profile link is dropped
    // too, not just the first one.
    val others = links.filterNot { it == profile }

    DListKicker(MaterialSymbols.Code, definition.singular, null, openList)
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        DListPicture(
            imageUrl = account.avatarUrl,
            governingUrl = definition.image,
            size = 64.dp,
            accountViewModel = accountViewModel,
            fallbackIcon = MaterialSymbols.Code,
        )
        Column(Modifier.weight(1f)) {
            Text(account.handle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            account.byline?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        }

        // The profile link, plus a repository-list link only when the href carries no query or fragment.
        if (profile != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                IconLink(profile.href, "${profile.label} · ${profile.host}", MaterialSymbols.Code, primary = true)
                if (!profile.href.contains('?') && !profile.href.contains('#')) {
                    IconLink(
                        profile.href + "?tab=repositories",
                        stringRes(Res.string.dlist_github_repositories),
                        MaterialSymbols.Folder,
                    )
                }
            }
        }
    }
    DListLinkButtons(others)

    // These two field names are added to the hinted used set so that they are not listed again
    // among the extra fields. The set is recomputed only when hinted changes.
    val used = remember(hinted) { hinted.usedFields + "github-username" + "description" }
    val moreFields = hinted.moreFields.filter { it.field !in used }
    DListMoreFields(moreFields, hinted.undeclared, definition.singular)
    DListDefinitionLine(resolved)
}

@Composable
fun IconLink(
    href: String,
    label: String,
    symbol: MaterialSymbol,
    primary: Boolean = false,
) {
    val uri = LocalUriHandler.current
    // The lambda is remembered per handler and href, so the button keeps a stable onClick.
    // runCatching discards any exception from openUri, so a link that cannot be opened just does
    // nothing.
    val open: () -> Unit = remember(uri, href) { { runCatching { uri.openUri(href) } } }
    // Primary links get the filled button style and all others get the outlined style. Both use
    // the same 20dp icon.
    if (primary) {
        FilledIconButton(onClick = open) { Icon(symbol, label, modifier = Modifier.size(20.dp)) }
    } else {
        OutlinedIconButton(onClick = open) { Icon(symbol, label, modifier = Modifier.size(20.dp)) }
    }
}
