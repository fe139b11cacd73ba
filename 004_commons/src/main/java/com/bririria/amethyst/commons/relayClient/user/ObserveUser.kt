/*
 * Composable readers of a user's profile: display name, picture URL and the full UserInfo, each
 * following the user's metadata flow. Each first calls LoadProfile, which asks the relays only
 * when a view model is given; with none, the reader shows what the cache holds. Starting values
 * are read from the user at once.
 */
package com.bririria.amethyst.commons.relayClient.user

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.nip01Core.UserInfo
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** Asks the account's relays for [user]'s profile while the cache lacks it. */
@Composable
private fun LoadProfile(
    user: User,
    accountViewModel: AccountViewModel?,
) {
    // Keyed on user, so loadIfMissing runs once per user and again only when the user changes.
    if (accountViewModel != null) LaunchedEffect(user) { accountViewModel.account.loadIfMissing(user) }
}

/** [user]'s best display name, following their profile as it changes. */
@Composable
fun observeUserName(
    user: User,
    accountViewModel: AccountViewModel? = null,
): State<String> {
    LoadProfile(user, accountViewModel)
    return produceState(user.toBestDisplayName(), user) {
        user.flow().metadata.stateFlow.collect { value = it.user.toBestDisplayName() }
    }
}

/** [user]'s profile picture URL, following their profile as it changes. */
@Composable
fun observeUserPicture(
    user: User,
    accountViewModel: AccountViewModel? = null,
): State<String?> {
    LoadProfile(user, accountViewModel)
    return produceState(user.profilePicture(), user) {
        user.flow().metadata.stateFlow.collect { value = it.user.profilePicture() }
    }
}

/** [user]'s profile, null until one is known. */
@Composable
fun observeUserInfo(
    user: User,
    accountViewModel: AccountViewModel? = null,
): State<UserInfo?> {
    LoadProfile(user, accountViewModel)
    return produceState(user.info?.let { UserInfo(user, it) }, user) {
        // Builds UserInfo from the user in the emitted state; a user without info gives null
        // again.
        user.flow().metadata.stateFlow.collect { state -> value = state.user.info?.let { UserInfo(state.user, it) } }
    }
}
