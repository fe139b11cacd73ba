package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code.GitCodeView
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent

/** NIP-34 patches and issues, which name their repository in an `a` tag. */
private const val GIT_PATCH_KIND = 1617
private const val GIT_ISSUE_KIND = 1621

/**
 * A NIP-34 git repository (the screen of `Route.GitRepository`): its name, its announcement's
 * card, then its code read from its clone URLs ([GitCodeView]: files, commits) and the patches and
 * issues sent to it, drawn by [column].
 */
@Composable
fun GitRepositoryScreen(
    kind: Int,
    pubKeyHex: HexKey,
    dTag: String,
    accountViewModel: AccountViewModel,
    nav: INav,
    column: @Composable (Filter) -> Unit,
) {
    val address = remember(kind, pubKeyHex, dTag) { Address(kind, pubKeyHex, dTag) }
    val announcement = remember(address) { LocalCache.getOrCreateAddressableNote(address) }
    val state by observeNote(announcement, accountViewModel)
    val name = state.note.event?.tags?.firstOrNull { it.size > 1 && it[0] == "name" }?.get(1)?.takeIf { it.isNotBlank() } ?: dTag
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton(name, nav)
        NoteCompose(announcement, accountViewModel, nav, onClick = {})
        HorizontalDivider()
        val cloneUrls = (state.note.event as? GitRepositoryEvent)?.cloneUrls().orEmpty()
        GitCodeView(cloneUrls) {
            column(remember(address) { Filter(kinds = listOf(GIT_PATCH_KIND, GIT_ISSUE_KIND), tags = mapOf("a" to listOf(address.toValue())), limit = 200) })
        }
    }
}
