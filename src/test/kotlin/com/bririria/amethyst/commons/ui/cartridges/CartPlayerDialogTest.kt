/*
 * Serves a demo cartridge PNG from a local HTTP server on a free port. It opens CartPlayerDialog
 * on that URL with the PNG's SHA-256 hex digest. It then checks that the game screen draws the
 * background colour and that a key press leads to a saved score under that digest. The dialog
 * reads its services from LocalAppServices, built from DesktopAppModules on a temporary directory.
 * The server and modules are closed in finally whether or not the UI test passes.
 */
package com.bririria.amethyst.commons.ui.cartridges

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.kiko.runtime.demoCartPng
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.testing.runUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class CartPlayerDialogTest {
    @Test
    fun theDialogPlaysTheCartridgeAndKeepsItsSave() {
        val png = demoCartPng()
        // Lower-case hex of the SHA-256 of the exact bytes served; the save store is later read by
        // this same digest.
        val sha = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/cart.png") { ex ->
                ex.sendResponseHeaders(200, png.size.toLong())
                ex.responseBody.use { it.write(png) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/cart.png"
        val modules = DesktopAppModules(NostrClient(), emptySet(), Files.createTempDirectory("carts").toFile())
        val services = DesktopAppServices(modules)
        val accountViewModel = mockAccountViewModel()
        try {
            runUiTest {
                // This is Compose state, so setting it to false removes the dialog from the
                // composition.
                var open by mutableStateOf(true)
                setContent {
                    CompositionLocalProvider(LocalAppServices provides services) {
                        // The dismiss lambda closes the dialog by clearing open.
                        if (open) CartPlayerDialog(url, sha, accountViewModel) { open = false }
                    }
                }
                // Waits up to 10 seconds for the game screen node, since the cartridge first has
                // to be fetched over HTTP.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasScreen()).fetchSemanticsNodes().isNotEmpty() }
                // The cart's background (colour 1) fills the screen.
                val shot = onNodeWithContentDescription("Game screen").captureToImage().toPixelMap()
                // Samples a pixel two in from the left and two up from the bottom, away from the
                // edges, and expects it to be opaque 0xFF1D2B53.
                assertEquals(0xFF1D2B53.toInt(), shot[2, shot.height - 2].toArgb())

                // O scores a point; the best score is saved for this cartridge.
                onNodeWithText("Pause").performKeyInput { pressKey(Key.Z) }
                // loadAll suspends while waitUntil's condition does not, hence runBlocking; the
                // test polls until the kiko_demo entry's first value is 0x10000.
                waitUntil(timeoutMillis = 10_000) { runBlocking { services.cartSaveStore.loadAll(sha)["kiko_demo"]?.get(0) } == 0x10000 }
                // Closing the dialog and waiting for idle lets it leave the composition before the
                // server and modules are shut down.
                open = false
                waitForIdle()
            }
        } finally {
            server.stop(0)
            modules.close()
        }
    }

    /**
     * Matches the node whose content description is Game screen.
     */
    private fun hasScreen() = androidx.compose.ui.test.hasContentDescription("Game screen")
}
