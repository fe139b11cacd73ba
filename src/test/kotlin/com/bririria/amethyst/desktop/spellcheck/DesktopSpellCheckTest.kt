/*
 * Checks the built-in spell check from start to finish, using a temporary directory. A
 * DesktopSpellCheck is started there, and the test waits until its service publishes an engine. It
 * then checks the offsets of the misspellings found and the suggestions offered. Finally it adds a
 * word to the user's dictionary and checks that a second instance, started over the same
 * directory, still accepts that word.
 */
package com.bririria.amethyst.desktop.spellcheck

import com.bririria.amethyst.commons.model.SpellCheckType
import com.bririria.amethyst.commons.service.spellcheck.Misspelling
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopSpellCheckTest {
    @Test
    fun bundledDictionaryMarksMisspeltWordsAndLearnsTheUsersOwn() {
        val dir = Files.createTempDirectory("spellcheck").toFile()
        // A single scope serves both instances and is cancelled in finally; the SupervisorJob
        // keeps one failing child from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            runBlocking {
                val spellCheck = DesktopSpellCheck(dir, "test", MutableStateFlow(SpellCheckType.BUILT_IN), scope)
                spellCheck.start()
                val service = spellCheck.service
                // Nothing can be checked until activeEngine emits a non-null engine, so this waits
                // up to 60 seconds for the first one.
                withTimeout(60_000) { service.activeEngine.filterNotNull().first() }

                val text = "I recieved the zorblat, see https://example.com/teh and #teh"
                // Offsets run from the first character to one past the last: "recieved" spans
                // 2..10 (2 + 8 letters) and "zorblat" spans 15..22 (15 + 7). The "teh" inside the
                // link and after the hash sign is not reported.
                assertEquals(
                    listOf(Misspelling("recieved", 2, 10), Misspelling("zorblat", 15, 22)),
                    service.findMisspellings(text),
                )
                assertTrue("received" in service.suggestions("recieved"))

                // Only "zorblat" is learned, so "recieved" is left as the one misspelling.
                service.addToDictionary("zorblat")
                assertEquals(listOf("recieved"), service.findMisspellings(text).map { it.word })

                // The user's word is kept for the next run.
                val nextRun = DesktopSpellCheck(dir, "test", MutableStateFlow(SpellCheckType.BUILT_IN), scope)
                nextRun.start()
                // The second instance loads from the same dir, so its only source for "zorblat" is
                // what the first one stored there.
                withTimeout(60_000) { nextRun.service.activeEngine.filterNotNull().first() }
                assertEquals(listOf("recieved"), nextRun.service.findMisspellings(text).map { it.word })
            }
        } finally {
            // The scope is cancelled before the directory is deleted, so both instances have
            // stopped before their files go.
            scope.cancel()
            dir.deleteRecursively()
        }
    }
}
