/*
 * Drives the settings screen to list an app that holds remembered signer permissions, open it and
 * revoke one permission. Grants are recorded through a ledger over modules.signerPermissionStore,
 * the same modules the app shell is built on. The test then checks both the screen and the
 * signer_permissions.json file in the temporary data directory. The relay, client and modules are
 * closed in the finally block even when a step fails.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerOp
import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger
import com.bririria.amethyst.commons.connectedApps.signers.SignerOpGrant
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppShell
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ConnectedAppsTest {
    @Test
    fun anAppWithKeptPermissionsIsListedOpenedAndLosesARevokedOne() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val dir = Files.createTempDirectory("connected").toFile()
        val modules = DesktopAppModules(client, relays, dir)
        val services = DesktopAppServices(modules)
        // The app id is 64 hex characters followed by ":notepad", and the same string is the row
        // text the UI waits for.
        val app = "ab".repeat(32) + ":notepad"
        try {
            // The login finishes inside runBlocking before any content is set, so the shell starts
            // with an account already in place.
            runBlocking { modules.sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // The napplet host's ledger keeps the "always" answers the user gave the app.
            val hostLedger = NostrSignerPermissionLedger(modules.signerPermissionStore)
            hostLedger.record(app, NostrSignerOp.SignKind(1), SignerOpGrant.AllowAlways)
            hostLedger.record(app, NostrSignerOp.Decrypt, SignerOpGrant.DenyAlways)
            runUiTest {
                setContent { AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, services, client, relays) } }
                onNodeWithContentDescription("Settings").performScrollTo().performClick()
                onNodeWithTag("settings_search").performTextInput("connected")
                // The search for "connected" filters the settings list, and the app row is waited
                // for for up to ten seconds because it need not be there at once.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(app).fetchSemanticsNodes().isNotEmpty() }
                // One AllowAlways and one DenyAlways grant give the summary "1 allowed, 1 denied".
                onNodeWithText("1 allowed, 1 denied", substring = true).assertExists()
                onNodeWithText("Open").performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("sign:1").fetchSemanticsNodes().isNotEmpty() }
                // The rows are sorted: decrypt, then sign:1.
                onAllNodesWithText("Revoke")[1].performClick()
                // waitForIdle lets the revoke and the recomposition finish before the rows are
                // checked.
                waitForIdle()
                onNodeWithText("sign:1").assertDoesNotExist()
                onNodeWithText("decrypt").assertExists()
            }
            // The revoke is persisted: the file no longer has sign:1, while the denied decrypt
            // entry survives.
            val kept = File(dir, "signer_permissions.json").readText()
            assertFalse("sign:1" in kept, kept)
            assertTrue("decrypt" in kept, kept)
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
