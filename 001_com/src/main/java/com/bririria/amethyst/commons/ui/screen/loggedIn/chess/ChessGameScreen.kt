package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.nip64Chess.ChessGameViewModel
import com.bririria.amethyst.commons.nip64Chess.ui.ChessBoard
import com.bririria.amethyst.commons.nip64Chess.ui.ChessGameToolbar
import com.bririria.amethyst.commons.nip64Chess.ui.ChessMoveTable
import com.bririria.amethyst.commons.nip64Chess.ui.ChessPlayerStrip
import com.bririria.amethyst.commons.notices.ActionFailed
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.screen.loggedIn.chess.datasource.RelaySubscription
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip64Chess.ChessPosition
import com.bririria.quartz.nip64Chess.ChessTermination
import com.bririria.quartz.nip64Chess.Color
import com.bririria.quartz.nip64Chess.LiveChessGameState
import com.bririria.quartz.nip64Chess.PieceType
import com.bririria.quartz.nip64Chess.squareName
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val BOARD_SIZE = 480.dp

/**
 * The screen of `Route.ChessGame`: a live game (its challenge's id) to play or watch, or a
 * published game (kind 64) to replay. The board takes moves by two clicks (the piece, then its
 * square); the move list and the toolbar step through the plies.
 */
@Composable
fun ChessGameScreen(
    gameId: HexKey,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val viewModel = remember(gameId, accountViewModel) { ChessGameViewModel(gameId, accountViewModel.account) }
    DisposableEffect(viewModel) { onDispose { viewModel.viewModelScope.cancel() } }
    RelaySubscription(accountViewModel.account, viewModel.filters)
    val state by viewModel.state.collectAsState()
    val replay by viewModel.replay.collectAsState()
    val shown by viewModel.shownPly.collectAsState()
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(if (replay != null) "Chess replay" else "Chess game") },
            navigationIcon = { IconButton(onClick = nav::popBack, content = ComposableSingletonsChessGameScreenKt.lambda_661416861) },
        )
        val live = state
        val pgn = replay
        when {
            live != null -> LiveGame(live, viewModel, shown, accountViewModel, nav)
            pgn != null -> {
                val positions = remember(pgn) { pgn.positions() }
                GameLayout(
                    positions = positions,
                    history = pgn.moves.take(positions.size - 1),
                    shownPly = shown ?: (positions.size - 1),
                    onSelectPly = { viewModel.shownPly.value = it },
                    player = { color -> Text(pgn.tags[if (color == Color.WHITE) "White" else "Black"] ?: color.name.lowercase()) },
                ) {
                    Text("Result: ${pgn.result}", style = MaterialTheme.typography.titleMedium)
                }
            }
            else ->
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Looking for the game on the relays…")
                    OutlinedButton(onClick = nav::popBack, content = ComposableSingletonsChessGameScreenKt.lambda_1227368111)
                }
        }
    }
}

@Composable
private fun LiveGame(
    game: LiveChessGameState,
    viewModel: ChessGameViewModel,
    shown: Int?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val scope = rememberCoroutineScope()
    var selected by remember(game.gameId) { mutableStateOf<Int?>(null) }
    var drawArmed by remember(game.gameId) { mutableStateOf(false) }
    var message by remember(game.gameId) { mutableStateOf<String?>(null) }
    var now by remember { mutableLongStateOf(TimeUtils.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000)
            now = TimeUtils.now()
        }
    }
    LaunchedEffect(accountViewModel) { accountViewModel.notices.collect { message = (it as? ActionFailed)?.cause?.message ?: it.toString() } }
    val lastPly = game.moves.size
    val shownPly = shown ?: lastPly
    val playing = game.playerColor != null && !game.isFinished
    fun act(action: suspend () -> Unit) {
        message = null
        scope.launch(Dispatchers.IO) { action() }
    }
    GameLayout(
        positions = game.positions,
        history = game.moves,
        shownPly = shownPly,
        onSelectPly = { viewModel.shownPly.value = if (it == lastPly) null else it },
        player = { color -> PlayerName(game.pubkeyOf(color), accountViewModel, nav) },
        selected = selected,
        onSquare =
            if (game.isPlayerTurn && shownPly == lastPly) {
                { square ->
                    val piece = game.position.pieceAt(square)
                    val from = selected
                    if (piece?.color == game.playerColor) {
                        selected = square
                    } else if (from != null) {
                        selected = null
                        if (game.position.findMove(squareName(from), squareName(square)) == null) {
                            message = "Illegal move: ${squareName(from)}-${squareName(square)}"
                        } else {
                            val offer = drawArmed
                            drawArmed = false
                            act { accountViewModel.sendMove(viewModel, squareName(from), squareName(square), offer) }
                        }
                    }
                }
            } else {
                null
            },
        onResign = if (playing && game.accepted) ({ act { accountViewModel.sendResign(viewModel) } }) else null,
        drawOfferArmed = drawArmed,
        onToggleDrawOffer = if (playing && game.accepted) ({ drawArmed = it }) else null,
    ) {
        Text(statusOf(game), style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("chess_status"))
        if (game.isIncomingChallenge) Button(onClick = { act { accountViewModel.reportSignerErrors { viewModel.accept() } } }) { Text("Accept challenge") }
        if (game.canAcceptDraw) Button(onClick = { act { accountViewModel.sendAcceptDraw(viewModel) } }) { Text("Accept draw") }
        if (game.canClaimAbandonment(now)) Button(onClick = { act { accountViewModel.sendClaimAbandonment(viewModel) } }) { Text("Claim win: opponent stopped moving") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun PlayerName(
    pubkey: HexKey,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val name by observeUserName(accountViewModel.account.cache.getOrCreateUser(pubkey), accountViewModel)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        UserPicture(pubkey, 28.dp, accountViewModel = accountViewModel, nav = nav)
        Text(name)
    }
}

/** The board between the two players' strips, and beside it the move list, the toolbar and [status]. */
@Composable
private fun GameLayout(
    positions: List<ChessPosition>,
    history: List<String>,
    shownPly: Int,
    onSelectPly: (Int) -> Unit,
    player: @Composable (Color) -> Unit,
    selected: Int? = null,
    onSquare: ((Int) -> Unit)? = null,
    onResign: (() -> Unit)? = null,
    drawOfferArmed: Boolean = false,
    onToggleDrawOffer: ((Boolean) -> Unit)? = null,
    status: @Composable () -> Unit,
) {
    val position = positions[shownPly.coerceIn(0, positions.lastIndex)]
    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.width(BOARD_SIZE)) {
            for (color in listOf(Color.BLACK, Color.WHITE)) {
                if (color == Color.WHITE) Board(position, selected, onSquare)
                ChessPlayerStrip(color, position.sideToMove == color, captured(position, color), advantage(position, color)) { player(color) }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            status()
            ChessGameToolbar(shownPly, positions.lastIndex, onSelectPly, onFlip = null, onResign = onResign, drawOfferArmed = drawOfferArmed, onToggleDrawOffer = onToggleDrawOffer)
            ChessMoveTable(history, shownPly, onSelectPly, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

/** The board; a click on a square calls [onSquare] with it (0 = a1), and the [selected] square is framed. */
@Composable
private fun Board(
    position: ChessPosition,
    selected: Int?,
    onSquare: ((Int) -> Unit)?,
) {
    val square = BOARD_SIZE / 8
    Box(
        Modifier.size(BOARD_SIZE).testTag("chess_board").pointerInput(onSquare) {
            detectTapGestures { offset ->
                val file = (offset.x / (size.width / 8f)).toInt().coerceIn(0, 7)
                val rank = 7 - (offset.y / (size.height / 8f)).toInt().coerceIn(0, 7)
                onSquare?.invoke(rank * 8 + file)
            }
        },
    ) {
        ChessBoard(position, boardSize = BOARD_SIZE)
        selected?.let { Box(Modifier.offset(square * (it % 8), square * (7 - it / 8)).size(square).border(3.dp, ComposeColor(0xFF1E88E5))) }
    }
}

private val FULL_SET = mapOf(PieceType.QUEEN to 1, PieceType.ROOK to 2, PieceType.BISHOP to 2, PieceType.KNIGHT to 2, PieceType.PAWN to 8)

/** The opponent's pieces that [color] has taken, by what is missing from the opponent's set. */
private fun captured(
    position: ChessPosition,
    color: Color,
): List<PieceType> {
    val left = (0..63).mapNotNull { position.pieceAt(it) }.filter { it.color == color.opposite() }.groupingBy { it.type }.eachCount()
    return FULL_SET.flatMap { (type, count) -> List((count - (left[type] ?: 0)).coerceAtLeast(0)) { type } }
}

/** [color]'s material lead over the other side. */
private fun advantage(
    position: ChessPosition,
    color: Color,
): Int = (0..63).mapNotNull { position.pieceAt(it) }.sumOf { if (it.color == color) it.type.value else -it.type.value }

private fun statusOf(game: LiveChessGameState): String {
    val result = game.result
    return when {
        result != null -> {
            val who = result.winner?.let { "${it.name.lowercase().replaceFirstChar(Char::titlecase)} wins" } ?: "Draw"
            val how =
                when (result.termination) {
                    ChessTermination.CHECKMATE -> "checkmate"
                    ChessTermination.STALEMATE -> "stalemate"
                    ChessTermination.RESIGNATION -> "resignation"
                    ChessTermination.DRAW_AGREED -> "agreement"
                    ChessTermination.ABANDONMENT -> "abandonment"
                }
            "${result.pgn} · $who by $how"
        }
        game.isIncomingChallenge -> "You are challenged (you play ${game.playerColor?.name?.lowercase()})"
        !game.accepted -> "Waiting for the challenge to be accepted"
        game.canAcceptDraw -> "Your opponent offers a draw: accept it, or decline by moving"
        game.isPlayerTurn -> "Your move" + if (game.position.isCheck()) " (check)" else ""
        game.playerColor != null -> "Waiting for your opponent's move"
        else -> "${game.position.sideToMove.name.lowercase()} to move"
    }
}
