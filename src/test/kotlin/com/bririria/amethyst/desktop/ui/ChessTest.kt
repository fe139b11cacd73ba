/*
 * Drives the desktop program end to end through its chess screens. The program is logged in as one
 * key against a local relay, and a second key plays the other side. withProgram builds the relay,
 * client, modules and services, runs an optional setUp that publishes events before login, then
 * shows AppShell and hands the Compose test the client and relay set. The opponent's events are
 * published straight to the relay through send. The user's own moves are made by clicking board
 * squares with clickSquare. Every step waits on visible text, so changed wording on these screens
 * breaks the tests.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.click
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.search.SearchQuery
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip64Chess.ChessAcceptEvent
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent
import com.bririria.quartz.nip64Chess.ChessMoveEvent
import com.bririria.quartz.nip64Chess.LiveChessGameState
import com.bririria.quartz.nip64Chess.Pgn
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ChessTest {
    /**
     * The program is logged in with this key. It is also wrapped in a signer when a test must
     * publish the user's own events before login.
     */
    private val me = KeyPair()
    /**
     * Signs every event that send publishes unless another signer is passed. Its public key is
     * what gets typed into the challenge dialog.
     */
    private val opponent = NostrSignerInternal(KeyPair())

    /** The program logged in as [me] on a relay stand-in holding [setUp]'s events, the shell on screen. */
    private fun withProgram(
        setUp: suspend (INostrClient, Set<NormalizedRelayUrl>, DesktopAppModules) -> Unit = { _, _, _ -> },
        test: suspend ComposeUiTest.(INostrClient, Set<NormalizedRelayUrl>) -> Unit,
    ) {
        // Built in the order relay, client, modules, services. The finally block closes client and
        // modules before stopping the relay, so the relay outlives every connection to it.
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("chess").toFile())
        val services = DesktopAppServices(modules)
        val sessionManager = modules.sessionManager
        try {
            // setUp runs before login, so the events it publishes are already on the relay when
            // the logged-in program first loads.
            runBlocking { setUp(client, relays, modules) }
            // Login takes the private key of me as hex, wrapped in an NSec.
            runBlocking { sessionManager.login(NSec.create(me.privKey!!.toHexKey())) }
            runUiTest {
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                test(client, relays)
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }

    /**
     * Polls for up to 30 seconds until at least one node shows exactly this text. Several matches
     * are fine here, unlike with onNodeWithText.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [square] (such as `e2`) on the board, white at the bottom. */
    private fun ComposeUiTest.clickSquare(square: String) =
        onNodeWithTag("chess_board").performTouchInput {
            // Maps a square to the centre of its cell. For "e2", the file is 'e'-'a' = 4, so x =
            // width/8·4.5. The rank is '2'-'1' = 1, so y = height/8·(7.5-1) = height/8·6.5, which
            // is the second row from the bottom.
            click(Offset(width / 8f * (square[0] - 'a' + 0.5f), height / 8f * (7.5f - (square[1] - '1'))))
        }

    /**
     * Signs the template at the given time with the given signer, defaulting to the opponent. A
     * relay that does not confirm the event fails the test at once. The signed event is returned
     * so later events can refer to its id.
     */
    private suspend fun INostrClient.send(
        template: EventTemplate<*>,
        relays: Set<NormalizedRelayUrl>,
        time: Long = TimeUtils.now(),
        signer: NostrSignerInternal = opponent,
    ): Event = signer.sign<Event>(time, template.kind, template.tags, template.content).also { assertTrue(publishAndConfirm(it, relays)) }

    @Test
    fun aChallengeFromTheLobbyIsAcceptedPlayedAndResigned() =
        withProgram { client, relays ->
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Chess").fetchSemanticsNodes().isNotEmpty() }
            // The rail entry is scrolled into view before the click.
            onNodeWithContentDescription("Chess").performScrollTo().performClick()
            waitForText("No games yet")
            // Several nodes read "Challenge someone"; the first one opens the dialog.
            onAllNodesWithText("Challenge someone")[0].performClick()
            // onNode demands exactly one node with a text input, so the dialog must hold a single
            // text field.
            onNode(hasSetTextAction()).performTextInput(opponent.pubKey)
            onNodeWithText("Challenge").performClick()
            waitForText("Waiting for the challenge to be accepted")

            // Exactly one challenge authored by the user must be in the cache. Its black player
            // must be the opponent, so the user plays white.
            val challenge = LocalCache.notesMatching(Filter(kinds = listOf(ChessChallengeEvent.KIND), authors = listOf(me.pubKey.toHexKey()))).single()
            assertEquals(opponent.pubKey, (challenge.event as ChessChallengeEvent).player(com.bririria.quartz.nip64Chess.Color.BLACK))
            // The UI test's clock is virtual: the relay's answer is awaited on a real one.
            runBlocking { client.send(ChessAcceptEvent.build(challenge.idHex, me.pubKey.toHexKey()), relays) }
            // The acceptance reaches the program through the relay, and it then hands the first
            // move to white.
            waitForText("Your move")

            clickSquare("e2")
            clickSquare("e5")
            // e2 to e5 is not a legal pawn move, so the program reports it and still waits for
            // white's move.
            waitForText("Illegal move: e2-e5")
            clickSquare("e2")
            clickSquare("e4")
            // After a legal e2-e4, the turn passes to the opponent and the move list shows e4.
            waitForText("Waiting for your opponent's move")
            waitForText("e4")

            onNodeWithContentDescription("Resign").performClick()
            // The user plays white, so resigning gives 0-1.
            waitForText("0-1 · Black wins by resignation")
            onNodeWithContentDescription("Back").performClick()
            // The lobby row sums up the finished game, counting the single white move.
            waitForText("Lost 0-1 · 1 moves")
        }

    @Test
    fun aPlayerWhoStopsMovingLosesTheGameToAClaim() {
        // The game's last event is dated ABANDONMENT_SECONDS plus 100 seconds in the past. The
        // challenge sits at long-20 and the acceptance at long-10, so the three events keep their
        // order.
        val long = TimeUtils.now() - LiveChessGameState.ABANDONMENT_SECONDS - 100
        // The user challenges and the opponent accepts. The user then plays d4 as move 1 and the
        // opponent never answers, so the opponent's silence already exceeds the abandonment limit
        // when the program starts.
        withProgram(
            setUp = { client, relays, _ ->
                val mine = NostrSignerInternal(me)
                val challenge = client.send(ChessChallengeEvent.build(mine.pubKey, opponent.pubKey), relays, long - 20, mine)
                client.send(ChessAcceptEvent.build(challenge.id, mine.pubKey), relays, long - 10)
                client.send(ChessMoveEvent.build(challenge.id, opponent.pubKey, "d4", 1, false), relays, long, mine)
            },
        ) { _, _ ->
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Chess").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription("Chess").performScrollTo().performClick()
            // The lobby row names the opponent by whatever display name the cache resolves for
            // that key, so the expected text is asked from the same cache.
            val name = LocalCache.getOrCreateUser(opponent.pubKey).toBestDisplayName()
            waitForText("vs $name")
            onNodeWithText("vs $name").performClick()
            // The claim is offered only on the game screen, once the opponent has been silent too
            // long.
            waitForText("Claim win: opponent stopped moving")
            onNodeWithText("Claim win: opponent stopped moving").performClick()
            // The user is white, so the claim ends the game 1-0.
            waitForText("1-0 · White wins by abandonment")
        }
    }

    /**
     * Publishes one game as a PGN with White and Black tags and a "*" result. It also adds a feed
     * column that filters the game kind, so the game appears in the workspace without any rail
     * click.
     */
    @Test
    fun aPublishedGameReplaysStepByStep() =
        withProgram(
            setUp = { client, relays, modules ->
                val game = Pgn.read("[White \"Ann\"]\n[Black \"Ben\"]\n\n1. e4 d5 2. exd5 Qxd5 3. Nc3 *")
                client.send(ChessGameEvent.build(game), relays)
                modules.feedRepository.add(FeedDefinition("chess", "Chess games", FeedSource.Filter(SearchQuery(kinds = listOf(ChessGameEvent.KIND)))))
                modules.workspaceManager.addColumn("chess")
            },
        ) { _, _ ->
            waitForText("Ann vs Ben · *")
            // The row title joins the White tag, the Black tag and the result.
            onNodeWithText("Ann vs Ben · *").performClick()
            waitForText("Chess replay")
            // Board squares are described as color plus piece type, so counting "WHITE PAWN" nodes
            // counts white pawns on the board.
            fun pawns(color: String) = onAllNodesWithContentDescription("$color PAWN").fetchSemanticsNodes().size
            // The replay opens at the last move. After exd5 and Qxd5 each side has lost one pawn,
            // so both sides show 7.
            waitUntil { pawns("WHITE") == 7 }
            assertEquals(7, pawns("BLACK"))

            onNodeWithText("exd5").performClick()
            // Stepping to exd5 shows the position before Qxd5: white still has 8 pawns, and black
            // has lost d5.
            waitUntil { pawns("WHITE") == 8 }
            assertEquals(7, pawns("BLACK"))
            onNodeWithContentDescription("Undo").performClick()
            // Undo goes back before exd5, so black's pawn on d5 returns.
            waitUntil { pawns("BLACK") == 8 }
            onNodeWithContentDescription("Redo").performClick()
            // Redo replays exd5.
            waitUntil { pawns("BLACK") == 7 }
            onNodeWithContentDescription("Redo to latest").performClick()
            // Jumping to the latest move replays Qxd5, which takes white's pawn again.
            waitUntil { pawns("WHITE") == 7 }
            onNodeWithContentDescription("Undo to start").performClick()
            // The start position has all 16 pawns.
            waitUntil { pawns("WHITE") == 8 && pawns("BLACK") == 8 }
        }
}
