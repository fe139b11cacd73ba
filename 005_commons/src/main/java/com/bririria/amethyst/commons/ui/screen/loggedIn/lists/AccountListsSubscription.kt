package com.bririria.amethyst.commons.ui.screen.loggedIn.lists

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip01Core.relay.filters.Filter

/** Keeps the account's own events of [kinds] coming from its relays into the cache while the caller is on screen. */
@Composable
fun AccountListsSubscription(
    account: Account,
    kinds: List<Int>,
) {
    val relays by account.homeRelays.flow.collectAsState()
    DisposableEffect(account, relays, kinds) {
        val subId = account.client.newSubId()
        val filter = Filter(authors = listOf(account.pubKey), kinds = kinds)
        account.client.openReqSubscription(subId, relays.associateWith { listOf(filter) }, account.consumer)
        onDispose { account.client.close(subId) }
    }
}
