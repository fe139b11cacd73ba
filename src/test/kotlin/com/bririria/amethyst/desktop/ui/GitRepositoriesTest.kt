/*
 * Creates a repository entry in the desktop program from a local git repository, then browses its
 * files, file text, commits and code search. It finally checks that the same name is refused a
 * second time. A throwaway repository with one commit is built with JGit first. The program then
 * runs logged in against a local relay, and the finally block closes the client and modules and
 * stops the relay.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import org.eclipse.jgit.api.Git
import java.io.File
import java.nio.file.Files
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class GitRepositoriesTest {
    @Test
    fun aNewRepositoryShowsItsCodeAndCommitsAndItsIdentifierIsThenTaken() {
        // The repository holds src/Main.kt and README.md in one commit. Only Main.kt contains the
        // searched text, which the search check later relies on.
        val source = Files.createTempDirectory("gitsrc").toFile()
        Git.init().setDirectory(source).call().use { git ->
            File(source, "src").mkdirs()
            File(source, "src/Main.kt").writeText("fun main() {\n    println(\"hello from git\")\n}\n")
            File(source, "README.md").writeText("# demo\n")
            git.add().addFilepattern(".").call()
            // setSign(false) makes JGit commit without a signature.
            git.commit().setMessage("First version of main").setAuthor("Ann", "ann@example.com").setSign(false).call()
        }
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("gitapp").toFile())
        val services = DesktopAppServices(modules)
        val sessionManager = modules.sessionManager
        try {
            runBlocking { sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            runUiTest {
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                fun waitFor(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Repositories").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Repositories").performScrollTo().performClick()
                onNodeWithText("New repository").performClick()
                onNodeWithTag("git_new_name").performTextInput("Demo Tool")
                onNodeWithTag("git_new_clone").performTextInput(source.toURI().toString().replace("file:/", "file:///"))
                // The create button becomes enabled asynchronously after the fields are filled.
                // assertIsEnabled throws while it is disabled, and runCatching turns that into a
                // poll of up to 15 seconds.
                waitUntil(timeoutMillis = 15_000) { runCatching { onNodeWithTag("git_new_create").assertIsEnabled() }.isSuccess }
                onNodeWithTag("git_new_create").performScrollTo().performClick()

                // The repository opens on its root listing, where the src folder appears.
                waitFor("src")
                onNodeWithText("src").performClick()
                waitFor("Main.kt")
                onNodeWithText("Main.kt").performClick()
                // The file view shows more than this line, so a substring match is used.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("hello from git", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Copy").performClick()
                onNodeWithText("Commits").performClick()
                waitFor("First version of main")
                onNodeWithText("Code").performClick()
                // Searching "hello from" must keep Main.kt and drop README.md, which lacks that
                // text.
                onNodeWithTag("git_code_search").performTextInput("hello from")
                waitFor("Main.kt")
                onNodeWithText("README.md").assertDoesNotExist()

                onNodeWithContentDescription("Back").performClick()
                // Back returns to the repository list, which now shows the created entry.
                waitFor("Demo Tool")
                onNodeWithText("New repository").performClick()
                onNodeWithTag("git_new_name").performTextInput("Demo Tool")
                // Typing the same name again yields the same identifier, so the form shows the
                // duplicate warning and keeps create disabled.
                waitFor("You already have a repository with this identifier")
                onNodeWithTag("git_new_create").assertIsNotEnabled()
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
