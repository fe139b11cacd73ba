/*
 * Checks WorkspaceManager's switching, deletion and persistence on a temporary file. A new manager
 * starts with one workspace holding default-global, and two more are created after it. switchTo
 * returns the workspace at an index, or null when the index is out of range. Deleting a workspace
 * keeps or moves the active one, and the last workspace is never deleted. A second manager on the
 * same file reads back the final state.
 */
package com.bririria.amethyst.desktop.ui.deck

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WorkspaceManagerTest {
    @Test
    fun switchDeleteAndColumnsSurviveARestart() {
        val file = Files.createTempDirectory("ws").resolve("workspaces.json").toFile()
        val manager = WorkspaceManager(file)
        val main = manager.getActiveWorkspace()
        assertEquals(listOf("default-global"), main.feedIds)

        val work = manager.createWorkspace("Work")
        val news = manager.createWorkspace("News")
        assertEquals(work, manager.switchTo(1))
        // Index 7 is out of range with three workspaces, so the result is null and Work stays
        // active.
        assertNull(manager.switchTo(7))
        manager.addColumn("kotlin")
        // Added twice, yet the later check finds "kotlin" only once.
        manager.addColumn("kotlin")

        // Removing a workspace before the active one keeps the same workspace active.
        manager.deleteWorkspace(main.id)
        assertEquals("Work", manager.getActiveWorkspace().name)
        assertEquals(listOf("kotlin"), manager.getActiveWorkspace().feedIds)

        // Removing the active one activates the workspace that took its place.
        manager.deleteWorkspace(work.id)
        assertEquals(news.id, manager.getActiveWorkspace().id)
        // The last workspace is kept.
        manager.deleteWorkspace(news.id)

        val reopened = WorkspaceManager(file)
        assertEquals(listOf("News"), reopened.workspaces.value.map { it.name })
        // With News as the only workspace left, the active index read back is 0.
        assertEquals(0, reopened.activeIndex.value)
    }
}
