package com.bririria.amethyst.commons.nip64Chess.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cache.UserMetadataCache
import com.bririria.amethyst.commons.ui.note.types.KindCard
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent
import com.bririria.quartz.nip64Chess.Color

/** A chess note's card: a published game (kind 64) with its players, result and final position, or a live game's challenge. */
@Composable
fun ChessNoteCard(
    event: Event,
    accountViewModel: AccountViewModel,
) {
    if (event is ChessGameEvent) {
        val game = remember(event) { event.game() }
        val last = remember(game) { game.positions().last() }
        KindCard(MaterialSymbols.SportsEsports, "Chess game", "${game.tags["White"] ?: "?"} vs ${game.tags["Black"] ?: "?"} · ${game.result}") {
            ChessBoard(last, boardSize = 160.dp, showCoordinates = false)
        }
    } else if (event is ChessChallengeEvent) {
        val names = remember(accountViewModel) { UserMetadataCache(accountViewModel.account.cache) }
        val white = event.player(Color.WHITE)?.let(names::getDisplayName) ?: "?"
        val black = event.player(Color.BLACK)?.let(names::getDisplayName) ?: "?"
        KindCard(MaterialSymbols.SportsEsports, "Chess challenge", "$white (white) vs $black (black)")
    }
}
