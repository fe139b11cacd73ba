/*
 * Tests FeedDefinitionRepository, which keeps a list of feed definitions in one JSON file and
 * starts from DEFAULT_FEEDS. Changes made through its suspend methods are written to the file, so
 * a second repository on the same file sees them. The tests cover adding, pinning, replacing,
 * updating, deleting and reading a file that does not parse.
 */
package com.bririria.amethyst.commons.feeds

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import com.bririria.amethyst.commons.search.QuerySerializer
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FeedDefinitionRepositoryTest {
    /**
     * Each call makes a new temporary folder, so the feeds file does not exist yet.
     */
    private fun feedsFile(): File = Files.createTempDirectory("feeds").resolve("feeds.json").toFile()

    private val kotlinFeed = FeedDefinition("kotlin", "Kotlin", FeedSource.Filter(QuerySerializer.parse("#kotlin compose")))

    @Test
    fun addedAndPinnedFeedIsKeptAcrossARestart() {
        val file = feedsFile()
        val repo = FeedDefinitionRepository(file)
        // A file that does not exist yet gives exactly the defaults.
        assertEquals(FeedDefinitionRepository.DEFAULT_FEEDS, repo.feeds.value)

        runBlocking {
            repo.add(kotlinFeed)
            repo.pin("kotlin")
            repo.unpin("default-global")
        }

        // A second repository on the same file stands for a restart and reads what the first one
        // wrote.
        val reopened = FeedDefinitionRepository(file).feeds.value
        // Kotlin is appended after default-global, and after the unpin it is the only pinned feed.
        assertEquals(listOf("default-global", "kotlin"), reopened.map { it.id })
        assertEquals(listOf("kotlin"), reopened.filter { it.pinned }.map { it.id })
        assertEquals(kotlinFeed.source, reopened[1].source)
        val filter = reopened[1].source.toFilter(limit = 20)
        assertEquals(listOf(1), filter.kinds)
        // The filter has kinds [1] and the search text "compose"; the hashtag term is not part of
        // that search text.
        assertEquals("compose", filter.search)
    }

    @Test
    fun addRefusesATakenIdWhileSaveReplacesAndDeleteRemoves() {
        val file = feedsFile()
        val repo = FeedDefinitionRepository(file)
        runBlocking {
            repo.add(kotlinFeed)
            // Adding an id that is already taken throws IllegalArgumentException and leaves the
            // list as it was.
            assertFailsWith<IllegalArgumentException> { repo.add(kotlinFeed.copy(title = "Other")) }
            // Updating an unknown id changes nothing, as the titles asserted below show.
            repo.update(kotlinFeed.copy(id = "missing"))
            // Save replaces the entry with the same id.
            repo.save(kotlinFeed.copy(title = "Kotlin notes"))
            assertEquals(listOf("Global", "Kotlin notes"), repo.feeds.value.map { it.title })
            repo.delete("kotlin")
        }
        // After the delete, a reload finds only the defaults.
        assertEquals(FeedDefinitionRepository.DEFAULT_FEEDS, FeedDefinitionRepository(file).feeds.value)
    }

    @Test
    fun unreadableFileFallsBackToTheDefaults() {
        val file = feedsFile().apply { writeText("{not json") }
        assertEquals(FeedDefinitionRepository.DEFAULT_FEEDS, FeedDefinitionRepository(file).feeds.value)
        // Falling back to the defaults does not overwrite the unreadable file.
        assertTrue(file.readText().startsWith("{not"))
    }
}
