/*
 * Builds the card for one public game in a lazy list, showing both players' names and the move
 * count, with a watch action.
 */
package com.bririria.amethyst.desktop.chess

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.cache.UserMetadataCache
import com.bririria.amethyst.commons.nip64Chess.PublicGame
import com.bririria.amethyst.commons.nip64Chess.ui.PublicGameCard

class PublicGameItemContent(
    private val items: List<PublicGame>,
    private val metadataCache: UserMetadataCache,
    private val onWatchGame: (PublicGame) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val game = items[index]
        // Each player's stored display name is used when present; otherwise the metadata cache
        // resolves it from that side's pubkey. The watch action is remembered per callback and
        // game.
        PublicGameCard(
            whiteDisplayName = game.whiteDisplayName ?: metadataCache.getDisplayName(game.whitePubkey),
            blackDisplayName = game.blackDisplayName ?: metadataCache.getDisplayName(game.blackPubkey),
            moveCount = game.moveCount,
            onWatchClick = remember(onWatchGame, game) { WatchGameAction(onWatchGame, game) },
        )
    }
}
