/*
 * Builds the card for one active chess game in a lazy list. It reads the entry at the given index
 * and looks up the opponent's display name in the metadata cache.
 */
package com.bririria.amethyst.desktop.chess

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.cache.UserMetadataCache
import com.bririria.amethyst.commons.nip64Chess.ui.ActiveGameCard
import com.bririria.quartz.nip64Chess.LiveChessGameState

class ActiveGameItemContent(
    private val items: List<Map.Entry<String, LiveChessGameState>>,
    private val metadataCache: UserMetadataCache,
    private val onSelectGame: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (gameId, gameState) = items[index]
        val opponentName = metadataCache.getDisplayName(gameState.opponentPubkey)

        // The click action is remembered per callback and game id, so recomposition reuses it
        // until either changes. An index outside items throws at the lookup above.
        ActiveGameCard(
            gameId = gameId,
            opponentName = opponentName,
            isPlayerTurn = gameState.isPlayerTurn,
            onClick = remember(onSelectGame, gameId) { SelectActiveGameAction(onSelectGame, gameId) },
            opponentContent = ActiveGameContent(gameState, metadataCache),
        )
    }
}
