/*
 * Checks that starring an app through FavoriteToggleButton is written to favorite_apps.json in a
 * temporary folder, and that un-starring removes it there too. The button gets its services
 * through LocalAppServices, from DesktopAppServices built over DesktopAppModules that point at
 * that folder. After each click, the test first checks the button's new content description. It
 * then builds a separate FavoriteAppsRegistry over the same file, so the check reads what the file
 * holds rather than the button's own in-memory state.
 */
package com.bririria.amethyst.commons.ui.favorites

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.favorites.FavoriteApp
import com.bririria.amethyst.commons.favorites.FavoriteAppsRegistry
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.ui.screen.loggedIn.favorites.FavoriteToggleButton
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class FavoriteToggleButtonTest {
    @Test
    fun starringAnAppKeepsItAmongTheFavoritesAcrossStarts() {
        // Each run gets a fresh folder, so the favorites list starts out empty and the single()
        // call below sees only this test's app.
        val dir = Files.createTempDirectory("favorites").toFile()
        val modules = DesktopAppModules(NostrClient(), emptySet(), dir)
        val services = DesktopAppServices(modules)
        // The coordinate has the form kind:pubkey:d, with 64 "a" characters as the pubkey; the
        // registry stores it with a "nostr:" prefix.
        val coordinate = "31990:${"a".repeat(64)}:notes"
        runUiTest {
            setContent {
                CompositionLocalProvider(LocalAppServices provides services) {
                    FavoriteToggleButton(coordinate, "Notes app", "https://example.org/icon.png")
                }
            }
            onNodeWithContentDescription("Add to favorites").performClick()
            onNodeWithContentDescription("Remove from favorites").assertExists()
            // single() fails if the click stored nothing or stored more than one app, and the cast
            // fails if the entry is not a NostrApp.
            val kept = FavoriteAppsRegistry(File(dir, "favorite_apps.json")).favorites.value.single() as FavoriteApp.NostrApp
            assertEquals("nostr:$coordinate", kept.id)
            assertEquals("Notes app", kept.name)

            onNodeWithContentDescription("Remove from favorites").performClick()
            onNodeWithContentDescription("Add to favorites").assertExists()
            // A registry opened after the second click reads an empty list, so un-starring is
            // written to the file as well.
            assertEquals(emptyList(), FavoriteAppsRegistry(File(dir, "favorite_apps.json")).favorites.value)
        }
        // Closes the modules only after the UI block has returned.
        modules.close()
    }
}
