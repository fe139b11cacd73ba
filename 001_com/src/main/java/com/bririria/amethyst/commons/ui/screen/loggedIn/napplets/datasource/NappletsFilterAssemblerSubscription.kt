package com.bririria.amethyst.commons.ui.screen.loggedIn.napplets.datasource

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.ui.screen.loggedIn.chess.datasource.RelaySubscription
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip5dNapplets.RootNappletEvent
import com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent

/** Keeps the napplet manifests (15129, 35129) of the account's follows and its own coming into the cache while shown. */
@Composable
fun NappletsFilterAssemblerSubscription(accountViewModel: AccountViewModel) {
    val account = accountViewModel.account
    val follows by account.liveNappletsFollowLists.collectAsStateWithLifecycle()
    val filters = remember(follows) { listOf(Filter(kinds = listOf(RootNappletEvent.KIND, NamedNappletEvent.KIND), authors = follows.authors.toList())) }
    RelaySubscription(account, filters)
}
