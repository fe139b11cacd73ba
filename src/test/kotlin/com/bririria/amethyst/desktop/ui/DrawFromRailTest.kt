/*
 * Draws on the desktop drawing screen with real mouse input, undoes one stroke and checks the
 * exported images pixel by pixel. One logged-in program against a local relay is built inline. The
 * files the export reports are collected in written and deleted in the finally block, which also
 * closes the client and modules and stops the relay.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performMouseInput
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class DrawFromRailTest {
    @Test
    fun drawThreeStrokesUndoOneAndExportTheGifAndThePng() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("draw").toFile())
        val services = DesktopAppServices(modules)
        val sessionManager = modules.sessionManager
        // Filled by path() as each exported file is found, so the finally block deletes them even
        // when an assertion fails.
        val written = mutableListOf<File>()
        try {
            runBlocking { sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            runUiTest {
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                onNodeWithContentDescription("Draw").performScrollTo().performClick()
                // Each stroke is horizontal, at this fraction of the canvas height.
                val rows = listOf(0.2f, 0.5f, 0.8f)
                for (row in rows) {
                    onNodeWithTag("DrawingCanvas").performMouseInput {
                        moveTo(Offset(width * 0.2f, height * row))
                        press()
                        // With the button held, ten moves of 0.06 width each carry the pointer
                        // from 0.2 to 0.8 of the canvas width.
                        for (step in 1..10) moveTo(Offset(width * (0.2f + step * 0.06f), height * row))
                        release()
                    }
                }
                // Undo drops the last stroke, the one at 0.8. Redo being enabled shows the stroke
                // is kept for redo.
                onNodeWithText("Undo").performClick()
                onNodeWithText("Redo").assertIsEnabled()
                onNodeWithText("Export").performClick()
                // Only the PNG label is awaited, for up to 60 seconds. The GIF label must already
                // be shown by then, or path fails.
                waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("PNG: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // Finds the node whose text contains the label and strips the label off the front
                // to get the file path.
                fun path(label: String) =
                    File(
                        onNodeWithText(label, substring = true).fetchSemanticsNode().config
                            .getOrNull(SemanticsProperties.Text)!!.joinToString("").removePrefix(label),
                    ).also { written += it }
                val gif = path("GIF: ")
                val png = ImageIO.read(path("PNG: "))

                assertTrue(ImageIO.read(gif).width == 540)
                assertEquals(540 to 432, png.width to png.height)
                // The first two strokes are on the paper in the default ink; the undone third is not.
                for (row in rows.take(2)) assertEquals(0x1D1B20, png.getRGB(270, (432 * row).toInt()) and 0xFFFFFF, "row $row")
                // 432·0.8 = 345.6, which toInt truncates to row 345. That row must show plain
                // white paper.
                assertEquals(0xFFFFFF, png.getRGB(270, (432 * rows[2]).toInt()) and 0xFFFFFF)
            }
        } finally {
            written.forEach { it.delete() }
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
