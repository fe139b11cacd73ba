/*
 * Renders one member of a follow pack and builds the click handlers that follow or unfollow them.
 * The row reads the member's name from the cache and redraws when it changes. It shows one button
 * or the other according to isFollowed, which the caller supplies. The follow and unfollow actions
 * launch the account call on the given scope and only log a failure, so the row shows no error and
 * isFollowed stays whatever the caller tracks.
 */
package com.bririria.amethyst.desktop.followpacks.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A member of a follow pack: their name (a click opens their profile) and Follow or Unfollow. */
@Composable
internal fun MemberRow(
    pubKey: String,
    cache: LocalCache,
    isFollowed: Boolean,
    onClick: () -> Unit,
    onFollow: () -> Unit,
    onUnfollow: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Observes the cache's user for pubKey, so the label updates when that user's name
        // changes.
        val name by observeUserName(cache.getOrCreateUser(pubKey))
        // Only the name is clickable, not the whole row.
        Text(name, Modifier.weight(1f).clickable(onClick = onClick))
        if (isFollowed) OutlinedButton(onClick = onUnfollow) { Text("Unfollow") } else Button(onClick = onFollow) { Text("Follow") }
    }
}

/** Adds [pubKey] to the account's follow list (kind 3), sent to its relays. */
internal fun followAction(
    scope: CoroutineScope,
    cache: LocalCache,
    pubKey: String,
    account: Account,
    relayManager: INostrClient,
): () -> Unit = { scope.launch { runCatching { account.follow(cache.getOrCreateUser(pubKey)) }.onFailure { Log.w("FollowPack", "Could not follow $pubKey", it) } } }

/** Takes [pubKey] off the account's follow list. */
internal fun unfollowAction(
    scope: CoroutineScope,
    cache: LocalCache,
    pubKey: String,
    account: Account,
    relayManager: INostrClient,
): () -> Unit = { scope.launch { runCatching { account.unfollow(cache.getOrCreateUser(pubKey)) }.onFailure { Log.w("FollowPack", "Could not unfollow $pubKey", it) } } }
