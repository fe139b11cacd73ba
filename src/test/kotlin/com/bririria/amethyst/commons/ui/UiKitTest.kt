/*
 * Renders the chess screen's pieces, taken from the ComposableSingletons$ChessScreenKt object,
 * inside a scaffold with a back-button top bar and an empty state. It checks their texts and icons
 * and that Back calls popBack on the navigator. RecordingNav implements INav by logging each call
 * as a string, so a test can assert the exact sequence of navigation requests. A second test
 * checks timeAgoWith, which formats an epoch second relative to a given now, with units from the
 * first minute up to days. A same-year time must not show the year, and one from the year before
 * must show it.
 */
package com.bririria.amethyst.commons.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.TimeAgoLabels
import com.bririria.amethyst.commons.ui.note.timeAgoWith
import com.bririria.amethyst.desktop.chess.`ComposableSingletons$ChessScreenKt`
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UiKitTest {
    /** Remembers where the screen asked to go. */
    private class RecordingNav : INav {
        /**
         * Each call appends one entry, in call order.
         */
        val calls = mutableListOf<String>()

        override fun nav(route: Route) {
            calls += "nav $route"
        }

        /**
         * The suspend route maker is never invoked, so only the fact of the call is recorded.
         */
        override fun nav(routeMaker: suspend () -> Route?) {
            calls += "nav later"
        }

        override fun navBottomBar(route: Route) {
            calls += "bottom $route"
        }

        override fun newStack(route: Route) {
            calls += "new $route"
        }

        override fun popBack() {
            calls += "back"
        }

        override fun popUpTo(
            route: Route,
            upTo: KClass<out Route>,
        ) {
            calls += "popUpTo $route ${upTo.simpleName}"
        }
    }

    @Test
    fun chessScreenPiecesShowTheirTextIconsAndGoBack() =
        runUiTest {
            val nav = RecordingNav()
            // pieces exposes the screen's composable lambdas as members, used here by their names
            // as they stand.
            val pieces = `ComposableSingletons$ChessScreenKt`
            setContent {
                MaterialTheme {
                    // The top bar gets the title, the navigator and one of the pieces, and its
                    // back button calls into nav.
                    Scaffold(
                        topBar = { TopBarWithBackButton("Chess", nav) { pieces.`lambda$242910622`() } },
                    ) { padding ->
                        LazyColumn(Modifier.padding(padding)) {
                            // The lambda itself is passed as the list item's content.
                            item(content = pieces.`lambda$-328341327`)
                            item { EmptyState("No games yet", subtitle = "Challenge someone to start one") }
                        }
                    }
                }
            }
            onNodeWithText("Chess").assertExists()
            onNodeWithText("Your Games").assertExists()
            onNodeWithText("No games yet").assertExists()
            onNodeWithText("Challenge someone to start one").assertExists()
            // Refresh shows no text, so it is found by its content description.
            onNodeWithContentDescription("Refresh").assertExists()

            onNodeWithContentDescription("Back").performClick()
            // Clicking Back made exactly one navigation call, popBack.
            assertEquals(listOf("back"), nav.calls)
        }

    @Test
    fun timeAgoCountsUpToAWeekThenShowsTheDate() {
        // One-letter unit labels keep each expected string short.
        val labels = TimeAgoLabels(now = "now", minutes = "m", hours = "h", days = "d")
        val zone = ZoneId.systemDefault()
        // now is noon local time on a fixed day in the system zone, the same zone used for the
        // other two times below.
        val now = LocalDate.of(2026, 6, 15).atTime(12, 0).atZone(zone).toEpochSecond()

        // Time 0 gives an empty string and drops the prefix as well.
        assertEquals("", timeAgoWith(0, labels, "", now))
        assertEquals("now", timeAgoWith(now - 59, labels, "", now))
        // A time 30 seconds in the future also reads as now.
        assertEquals("now", timeAgoWith(now + 30, labels, "", now))
        // Exactly 60 seconds gives the first minute, while 59 seconds still reads as now.
        assertEquals("1m", timeAgoWith(now - 60, labels, "", now))
        // The prefix goes before the label, and 3,599 seconds is 59 whole minutes.
        assertEquals(" • 59m", timeAgoWith(now - 3599, labels, " • ", now))
        // 86,399 seconds rounds down to 23 hours.
        assertEquals("23h", timeAgoWith(now - 86399, labels, "", now))
        // Six full days are still counted in days.
        assertEquals("6d", timeAgoWith(now - 6 * 86400, labels, "", now))

        val june1 = LocalDate.of(2026, 6, 1).atTime(12, 0).atZone(zone).toEpochSecond()
        val lastYear = LocalDate.of(2025, 6, 1).atTime(12, 0).atZone(zone).toEpochSecond()
        // A time in now's year must not show that year, and one from the year before must show it.
        assertEquals(false, timeAgoWith(june1, labels, "", now).contains("2026"))
        assertEquals(true, timeAgoWith(lastYear, labels, "", now).contains("2025"))
    }
}
