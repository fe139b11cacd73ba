/*
 * Checks ScheduledPostsViewModel, which reads a JSON file of posts. It keeps only the given
 * account's posts still marked scheduled, groups them by local calendar day in publish-time order
 * and counts them. Deletes are written back to the same file, so a second view model opened on it
 * sees the change.
 */
package com.bririria.amethyst.commons.scheduledposts

import com.bririria.amethyst.commons.search.calendar.LocalClock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class ScheduledPostsDayGroupingTest {
    @Test
    fun theAccountsWaitingPostsAreGroupedByLocalDayInDueOrder() =
        runBlocking {
            val today = LocalClock.startOfDay(LocalClock.today())
            // Adds 86,400 seconds, which lands on the next day's start when today has 24 hours.
            val tomorrow = today + 86_400
            val file = Files.createTempFile("scheduled", ".json").toFile()
            fun post(
                id: String,
                at: Long,
                pubkey: String = "me",
                status: String = "scheduled",
            ) = """{"id":"$id","pubkey":"$pubkey","content":"$id","publish_at":$at,"status":"$status"}"""
            file.writeText(
                "[" + listOf(post("late", today + 7200), post("next", tomorrow + 60), post("early", today + 60), post("other", today + 90, pubkey = "someone"), post("sent", today + 120, status = "sent")).joinToString(",") + "]",
            )
            val viewModel = ScheduledPostsViewModel("me", file)
            val groups = viewModel.dayGroups.first()
            assertEquals(listOf(LocalClock.today(), LocalClock.today().plusDays(1)), groups.map { it.date })
            assertEquals(listOf(listOf("early", "late"), listOf("next")), groups.map { day -> day.posts.map { it.id } })
            // Three posts remain: early, late and next.
            assertEquals(3, viewModel.count.first())

            viewModel.delete(groups[1].posts.single())
            assertEquals(1, viewModel.dayGroups.first().size)
            // A new view model on the same file counts two, so the delete reached the file.
            assertEquals(2, ScheduledPostsViewModel("me", file).count.first())
        }
}
