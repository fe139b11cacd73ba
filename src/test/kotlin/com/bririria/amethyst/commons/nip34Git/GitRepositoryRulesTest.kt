/*
 * Pins the pure rules behind Git repository announcements: how clone URLs are written and
 * filtered, how Kotlin code is highlighted, how a grasp server host is normalized and turned into
 * relay and clone URLs, how identifiers, commit ids, lists and relays are checked, and which tags
 * a form draft becomes. Nothing here touches the network or the UI. The last test joins these
 * rules, since the grasp server's URLs are merged into the announcement's clone and relays tags.
 */
package com.bririria.amethyst.commons.nip34Git

import com.bririria.amethyst.commons.nip34Git.create.NewGitRepository
import com.bririria.amethyst.commons.nip34Git.ui.CodeHighlighter
import com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code.GitCodeReader
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip19Bech32.toNpub
import com.bririria.quartz.nip34Git.grasp.GraspServer
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent
import com.bririria.quartz.nip34Git.repository.NostrCloneUrl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GitRepositoryRulesTest {
    /**
     * A fixed key, so the npub derived in the last test is the same on every run.
     */
    private val pubKey = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"

    @Test
    fun cloneUrlsInNostrFormAndTheOnesJGitReads() {
        assertEquals("nostr://npub1abc/my-repo", NostrCloneUrl.build("npub1abc", "my-repo"))
        assertEquals("nostr://npub1abc/relay.ngit.dev/my-repo", NostrCloneUrl.build("npub1abc", "my-repo", "wss://relay.ngit.dev"))
        assertEquals("nostr://npub1abc/ws%3A%2F%2F127.0.0.1%3A7777/a%20b", NostrCloneUrl.build("npub1abc", "a b", "ws://127.0.0.1:7777"))
        // Only file and https URLs are kept, trimmed and in input order; nostr URLs and bare paths
        // are dropped.
        assertEquals(
            listOf("file:///tmp/r", "https://h.dev/x.git"),
            GitCodeReader.readableUrls(listOf("nostr://npub1abc/r", "file:///tmp/r", " https://h.dev/x.git ", "/tmp/plain")),
        )
    }

    @Test
    fun kotlinIsHighlightedByTokenAndUnknownFilesAreNot() {
        // "fun" appears as a keyword, inside a string and inside a comment, so the spans show that
        // only the first is styled as a keyword.
        val code = "fun main() { val s = \"fun\" // fun\n}"
        val spans = CodeHighlighter.highlight(code, CodeHighlighter.languageOf("src/Main.kt")!!, darkMode = false).spanStyles
        // Exactly one span starts at 0, and it ends at 3, covering just "fun".
        val keyword = spans.single { it.start == 0 }
        // The string span includes its quotes and has a style different from the keyword's.
        val string = spans.single { code.substring(it.start, it.end) == "\"fun\"" }
        assertEquals(3, keyword.end)
        assertNotEquals(keyword.item, string.item)
        // A file type with no known language yields null, so it is not highlighted.
        assertNull(CodeHighlighter.languageOf("README.md"))
    }

    @Test
    fun graspServersAreHostsGivingARelayAndACloneUrl() {
        // The scheme, surrounding spaces and trailing slash are dropped and the host is
        // lowercased; a port is kept, while text with spaces or with no dot is refused.
        assertEquals("relay.ngit.dev", GraspServer.normalize(" WSS://Relay.ngit.dev/ "))
        assertEquals("git.example.com:8443", GraspServer.normalize("https://git.example.com:8443"))
        assertNull(GraspServer.normalize("not a host"))
        assertNull(GraspServer.normalize("nodot"))
        assertEquals("wss://gitnostr.com", GraspServer.relayUrl("gitnostr.com"))
        assertEquals("https://gitnostr.com/npub1x/demo.git", GraspServer.cloneUrl("gitnostr.com", "npub1x", "demo"))
    }

    @Test
    fun identifierCommitAndListRules() {
        // Lowercased, with each run of other characters collapsed to one hyphen and none at the
        // ends: "  My Cool  Tool (2)! " becomes my-cool-tool-2.
        assertEquals("my-cool-tool-2", GitRepositoryEvent.suggestIdentifier("  My Cool  Tool (2)! "))
        // An empty commit id is accepted; otherwise it must be exactly 40 hex characters, so 39
        // characters or a non-hex "g" fail.
        assertTrue(NewGitRepository.isValidCommitId(""))
        assertTrue(NewGitRepository.isValidCommitId("a".repeat(40)))
        assertFalse(NewGitRepository.isValidCommitId("a".repeat(39)))
        assertFalse(NewGitRepository.isValidCommitId("g".repeat(40)))
        // Items split on commas, newlines and spaces, with duplicates dropped in first-seen order.
        assertEquals(listOf("a", "b", "c"), NewGitRepository.splitList("a, b\nc  a"))
        assertTrue(NewGitRepository.isValidRelay("wss://relay.example.com"))
        // An https URL is refused as a relay even though a wss URL on the same host passes.
        assertFalse(NewGitRepository.isValidRelay("https://relay.example.com"))
    }

    @Test
    fun theAnnouncementCarriesTheFormAndEachGraspServersUrls() {
        // The draft mixes values to be cleaned: padded name and identifier, empty description, no
        // web URLs, an uppercase commit and a repeated topic.
        val draft =
            NewGitRepository.Draft(
                name = " Demo ", identifier = "demo ", description = "", graspServers = listOf("gitnostr.com"),
                cloneUrls = listOf("file:///tmp/demo"), webUrls = emptyList(), relays = listOf("ws://127.0.0.1:7777"),
                earliestCommit = "A".repeat(40), topics = listOf("kotlin", "kotlin"),
            )
        val tags = NewGitRepository.build(draft, pubKey).tags.map { it.toList() }
        val npub = pubKey.hexToByteArray().toNpub()
        // The grasp server's clone URL and relay come before the user's own entries; the commit is
        // lowercased with an "euc" marker; the topic appears once; empty description and web URLs
        // add no tags.
        assertEquals(
            listOf(
                listOf("d", "demo"),
                listOf("name", "Demo"),
                listOf("clone", "https://gitnostr.com/$npub/demo.git", "file:///tmp/demo"),
                listOf("relays", "wss://gitnostr.com", "ws://127.0.0.1:7777"),
                listOf("r", "a".repeat(40), "euc"),
                listOf("t", "kotlin"),
            ),
            tags,
        )
    }
}
