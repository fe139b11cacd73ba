/*
 * Builds, outside composition, the composable that leads a chess game card. The returned lambda
 * reads the game state and the name cache only when it is drawn. Names come from the user metadata
 * cache by public key.
 */
package com.bririria.amethyst.desktop.chess

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.cache.UserMetadataCache
import com.bririria.amethyst.commons.nip64Chess.ui.ChessSideBadge
import com.bririria.quartz.nip64Chess.LiveChessGameState

/** The leading part of an active game's card: the user's side and where the game stands. */
fun ActiveGameContent(
    gameState: LiveChessGameState,
    metadataCache: UserMetadataCache,
): @Composable () -> Unit =
    {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // No badge is drawn when the user's colour is null.
            gameState.playerColor?.let { ChessSideBadge(it, 32.dp) }
            // The first true case wins. An incoming challenge reads Challenges you whatever else
            // holds; otherwise an unaccepted game waits, and after that the turn decides. With the
            // opponent to move, a 20-character display name shows only its first 12 characters.
            val stage =
                when {
                    gameState.isIncomingChallenge -> "Challenges you"
                    !gameState.accepted -> "Not accepted yet"
                    gameState.isPlayerTurn -> "Your move"
                    else -> "${metadataCache.getDisplayName(gameState.opponentPubkey).take(12)}'s move"
                }
            Text(stage, style = MaterialTheme.typography.labelSmall)
        }
    }

/** The leading part of a completed game's card: the opponent's initial. */
fun CompletedGameOpponentContent(
    opponentPubkey: String,
    metadataCache: UserMetadataCache,
): @Composable () -> Unit =
    {
        Box(Modifier.size(32.dp).background(MaterialTheme.colorScheme.secondaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            // The first character of the display name, upper-cased; an empty name gives an empty
            // circle.
            Text(metadataCache.getDisplayName(opponentPubkey).take(1).uppercase(), color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
