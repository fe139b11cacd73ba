/*
 * Two composables start preview warming from the UI tree and rerun it when the session revision
 * changes. Each uses a LaunchedEffect that restarts when its keys change, so a change during the
 * delay cancels the pending call and only the latest one runs.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.datasource

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.viewmodels.AccountViewModel

import kotlinx.coroutines.delay

// Warms the channel previews of a single community, again whenever the session revision changes.
@Composable
fun ConcordChannelPreviewLoader(
    communityId: String,
    accountViewModel: AccountViewModel,
) {
    val account = accountViewModel.account
    val sessionRevision by account.concordSessions.revision.collectAsStateWithLifecycle()

    LaunchedEffect(communityId, sessionRevision) {
        delay(800)
        // Reads the list value once without observing it; if the community is absent, nothing is
        // warmed until a key changes.
        val entry =
            account.concordChannelList.liveCommunities.value
                .firstOrNull { it.id == communityId } ?: return@LaunchedEffect
        account.concord.warmConcordChannelPreviews(listOf(entry))
    }
}

// Warms the channel previews of every community in the account's list.
@Composable
fun ConcordChannelPreviewAccountPreload(accountViewModel: AccountViewModel) {
    val account = accountViewModel.account
    // Collected so that list changes restart the effect below.
    val communities by account.concordChannelList.liveCommunities.collectAsStateWithLifecycle()
    val sessionRevision by account.concordSessions.revision.collectAsStateWithLifecycle()

    LaunchedEffect(communities, sessionRevision) {
        // Restarting the effect here also resets this wait.
        delay(1500)
        account.concord.warmConcordChannelPreviews(communities)
    }
}
