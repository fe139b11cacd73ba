/*
 * Checks the deck screen with real feed and workspace stores on temporary files and a column
 * lambda that only prints "column" and the feed's title. A second workspace, Work, is created
 * before composing, and the active first workspace shows the Global feed. Through the drawer the
 * test adds a feed from a title and a query, pins it, opens its column, and switches workspace.
 * After each step it checks both the screen text and the stores' state.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DeckScreenTest {
    @Test
    fun userAddsAndPinsAFeedShowsItAsAColumnAndSwitchesWorkspace() =
        runUiTest {
            val dir = Files.createTempDirectory("deck").toFile()
            val feeds = FeedDefinitionRepository(dir.resolve("feeds.json"))
            val workspaces = WorkspaceManager(dir.resolve("workspaces.json"))
            workspaces.createWorkspace("Work")
            setContent {
                MaterialTheme {
                    DeckScreen(feeds, workspaces, AppDrawerState()) { feed -> Text("column ${feed.title}") }
                }
            }
            // The first workspace starts with a Global column, printed by the lambda as "column
            // Global".
            onNodeWithText("column Global").assertExists()

            onNodeWithContentDescription("Feeds and workspaces").performClick()
            onNodeWithText("Add feed").performClick()
            onNode(hasSetTextAction() and hasText("Title")).performTextInput("Kotlin")
            // The query "#kotlin compose" is parsed into the feed's filter; the assertion below
            // expects only kotlin among its hashtags.
            onNode(hasSetTextAction() and hasText("Query", substring = true)).performTextInput("#kotlin compose")
            onNodeWithText("Save").performClick()
            // The store starts with the Global feed, so a size of 2 means the new feed was saved.
            waitUntil { feeds.feeds.value.size == 2 }
            val added = feeds.feeds.value.last()
            assertEquals(listOf("kotlin"), (added.source as FeedSource.Filter).query.hashtags)

            onNodeWithContentDescription("Pin").performClick()
            waitUntil { feeds.feeds.value.last().pinned }
            waitForIdle()
            // onNodeWithContentDescription("Pin") needs exactly one Pin button, so the other feed
            // was already pinned; after the click both show Unpin.
            assertEquals(2, onAllNodesWithContentDescription("Unpin").fetchSemanticsNodes().size)

            onNodeWithText("Kotlin").performClick()
            onNodeWithText("column Kotlin").assertExists()

            onNodeWithText("Workspaces").performClick()
            onNodeWithText("Work").performClick()
            // Work was created with no columns, so the drawer hint shows instead, and the store's
            // active workspace matches the switch.
            onNodeWithText("Open the drawer and pick a feed to add a column").assertExists()
            assertEquals("Work", workspaces.getActiveWorkspace().name)
        }
}
