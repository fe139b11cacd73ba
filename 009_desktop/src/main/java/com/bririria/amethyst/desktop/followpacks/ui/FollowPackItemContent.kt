/*
 * Renders one row of a lazy pubkey list: invoke takes the key at the given index, checks it
 * against the followed set, and gives MemberRow a navigation callback plus follow and unfollow
 * actions built from the shared scope, cache, account and relay client.
 */
package com.bririria.amethyst.desktop.followpacks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip01Core.relay.client.INostrClient

import kotlinx.coroutines.CoroutineScope

// Item content of the follow pack member list: one MemberRow per member pubkey.
internal class FollowPackItemContent(
    private val items: List<String>,
    private val cache: LocalCache,
    private val followedSet: Set<String>,
    private val onNavigateToProfile: (String) -> Unit,
    private val scope: CoroutineScope,
    private val iAccount: Account,
    private val relayManager: INostrClient,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]

        // Each remember is keyed on its captured values, so the lambdas stay the same across
        // recompositions until the pubkey or a dependency changes.
        MemberRow(
            item,
            cache,
            followedSet.contains(item),
            remember(onNavigateToProfile, item) { { onNavigateToProfile(item) } },
            remember(scope, cache, item, iAccount, relayManager) { followAction(scope, cache, item, iAccount, relayManager) },
            remember(scope, cache, item, iAccount, relayManager) { unfollowAction(scope, cache, item, iAccount, relayManager) },
        )
    }
}
