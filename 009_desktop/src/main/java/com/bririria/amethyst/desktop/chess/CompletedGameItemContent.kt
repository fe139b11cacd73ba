/*
 * Builds the card for one finished game in a lazy list. It picks the opponent relative to the
 * user's key, resolves their name, and ties the select and dismiss actions to that game.
 */
package com.bririria.amethyst.desktop.chess

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.cache.UserMetadataCache
import com.bririria.amethyst.commons.nip64Chess.CompletedGame
import com.bririria.amethyst.commons.nip64Chess.ui.CompletedGameCard

class CompletedGameItemContent(
    private val items: List<CompletedGame>,
    private val userPubkey: String,
    private val metadataCache: UserMetadataCache,
    private val onSelectGame: (String) -> Unit,
    private val onDismissGame: (CompletedGame) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val game = items[index]
        // When the user plays white, black is the opponent; otherwise white is the opponent, even
        // when the user matches neither side.
        val opponentPubkey =
            if (game.whitePubkey == userPubkey) {
                game.blackPubkey
            } else {
                game.whitePubkey
            }
        // The name stored on the game for the opponent's side wins, and the cache is asked only
        // when that name is null. For example, if the opponent is black and blackDisplayName is
        // null, the name comes from getDisplayName(blackPubkey).
        val opponentName =
            (if (opponentPubkey == game.blackPubkey) game.blackDisplayName else game.whiteDisplayName)
                ?: metadataCache.getDisplayName(opponentPubkey)

        CompletedGameCard(
            opponentName = opponentName,
            result = game.result,
            userWon = game.didUserWin(userPubkey),
            isDraw = game.isDraw,
            moveCount = game.moveCount,
            onClick = remember(onSelectGame, game) { SelectGameAction(onSelectGame, game) },
            onDismiss = remember(onDismissGame, game) { DismissGameAction(onDismissGame, game) },
            opponentContent = CompletedGameOpponentContent(opponentPubkey, metadataCache),
        )
    }
}
