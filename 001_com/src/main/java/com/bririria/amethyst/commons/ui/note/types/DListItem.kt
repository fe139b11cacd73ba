package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.decentralizedLists.dListItemView
import com.bririria.amethyst.commons.decentralizedLists.tiers.DListConceptView
import com.bririria.amethyst.commons.decentralizedLists.tiers.conceptViewFor
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.types.dlists.DListDefinitionLine
import com.bririria.amethyst.commons.ui.note.types.dlists.DListLinkButtons
import com.bririria.amethyst.commons.ui.note.types.dlists.DListMoreFields
import com.bririria.amethyst.commons.ui.note.types.dlists.DListPicture
import com.bririria.amethyst.commons.ui.note.types.dlists.ResolveDListConcept
import com.bririria.amethyst.commons.ui.note.types.dlists.presentAmongMany
import com.bririria.amethyst.commons.ui.note.types.dlists.tiers.BookView
import com.bririria.amethyst.commons.ui.note.types.dlists.tiers.GitHubAccountView
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.experimental.decentralizedLists.item.AddressableListItemEvent

/**
 * A decentralized-list item (kind 39999): its concept is resolved from its list's header, then a
 * Book shows as [BookView], a GitHub account as [GitHubAccountView], and any other item as a card
 * of its facts.
 */
@Composable
fun RenderDListItem(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val event = note.event as? AddressableListItemEvent ?: return
    ResolveDListConcept(event, accountViewModel) { resolved, listedNote, links ->
        val hinted = remember(event, resolved) { dListItemView(event.tags, event.content, resolved?.governing) }
        val openList = { listedNote?.let { routeFor(it, accountViewModel.account) }?.let { nav.nav(it) } ?: Unit }
        val concept = remember(event, resolved) { resolved?.let { conceptViewFor(it.communityCoordinate, event.tags, it.governing) } }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                resolved != null && concept == DListConceptView.BOOK ->
                    BookView(event, resolved, hinted, links, listedNote, openList, accountViewModel, nav)
                resolved != null && concept == DListConceptView.GITHUB_ACCOUNT ->
                    GitHubAccountView(event, resolved, hinted, links, openList, accountViewModel)
                else -> {
                    val shown = resolved?.let { presentAmongMany(event, it.communityCoordinate, it.governing, hinted) } ?: hinted
                    KindCard(
                        icon = MaterialSymbols.AutoMirrored.list,
                        title = shown.title ?: event.dTag(),
                        subtitle = resolved?.governing?.singular,
                    ) {
                        shown.image?.let { DListPicture(it, null, 64.dp, accountViewModel, shown.imageShape, MaterialSymbols.AutoMirrored.list) }
                        shown.summary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        shown.facts.forEach { KindCardField(it.label ?: readableToken(it.field), it.value) }
                        DListLinkButtons(links)
                        DListMoreFields(shown.moreFields, shown.undeclared, resolved?.governing?.singular ?: "")
                        resolved?.let { DListDefinitionLine(it) }
                    }
                }
            }
        }
    }
}
