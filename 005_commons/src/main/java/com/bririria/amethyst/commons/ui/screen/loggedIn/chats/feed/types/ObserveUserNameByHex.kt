/*
 * Turns a hex key into a display name that updates as the user's profile changes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The best display name of the user [pubKeyHex], following their profile. */
@Composable
fun observeUserNameByHex(
    pubKeyHex: String,
    accountViewModel: AccountViewModel,
): String {
    // The user is fetched from or created in the account cache once per key, so recompositions
    // don't repeat the lookup.
    val user = remember(pubKeyHex) { accountViewModel.account.cache.getOrCreateUser(pubKeyHex) }
    return observeUserName(user, accountViewModel).value
}
