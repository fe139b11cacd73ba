/*
 * Checks end to end that a repository card in a deck column opens a repository view listing only
 * the issues that point at it. A local relay is started, and the owner's signed repository event
 * and two issues are published and confirmed. A feed filtered to kind 30617 is then registered and
 * added as a column, and a fresh key logs in before the shell is composed. The UI steps click the
 * card and then the issues tab, wait for the matching issue, and check that the other repository's
 * issue never appears. The finally block closes the client, the modules and the relay whatever the
 * outcome.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import com.bririria.amethyst.commons.search.SearchQuery
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class GitRepositoryRouteTest {
    @Test
    fun aRepositoryCardOnTheDeckOpensTheRepositoryWithItsIssues() {
        // startAndWait returns once the relay is listening, so boundPort below is the port the
        // client really connects to.
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("repo").toFile())
        val services = DesktopAppServices(modules)
        val sessionManager = modules.sessionManager
        try {
            runBlocking {
                val owner = NostrSignerInternal(KeyPair())
                // Each issue points at its repository through an a tag built as kind, owner pubkey
                // and repo name joined by colons. Only the "tests" one matches the repository
                // event signed below, whose d tag is "tests".
                fun issue(repo: String, subject: String) =
                    EventTemplate<Event>(1_700_000_001L, 1621, arrayOf(arrayOf("a", "30617:${owner.pubKey}:$repo"), arrayOf("subject", subject)), "steps to see it")
                val events =
                    listOf(
                        owner.sign(EventTemplate<Event>(1_700_000_000L, 30617, arrayOf(arrayOf("d", "tests"), arrayOf("name", "tests-repo")), "")),
                        owner.sign(issue("tests", "Crash on start")),
                        owner.sign(issue("other", "Issue of another repository")),
                    )
                // Every event must be confirmed by the relay before the UI starts, so the waits
                // below do not race the publishing.
                events.forEach { assertTrue(client.publishAndConfirm(it, relays)) }
                // The feed definition must exist under the id "repos" before addColumn refers to
                // it below.
                modules.feedRepository.add(FeedDefinition("repos", "Repositories", FeedSource.Filter(SearchQuery(kinds = listOf(30617)))))
            }
            modules.workspaceManager.addColumn("repos")
            runBlocking { sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            runUiTest {
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                // The column fills from the relay asynchronously, so the test polls up to 30
                // seconds for the card showing the repository's name tag.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("tests-repo").fetchSemanticsNodes().isNotEmpty() }

                onNodeWithText("tests-repo").performClick()
                onNodeWithText("Patches and issues").performClick()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Crash on start").fetchSemanticsNodes().isNotEmpty() }
                // This is checked only after the matching issue showed, so the list has loaded and
                // the absence means the issue was filtered out.
                onNodeWithText("Issue of another repository").assertDoesNotExist()
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
