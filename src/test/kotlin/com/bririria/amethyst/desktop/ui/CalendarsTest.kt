/*
 * Tests the Calendars screen against a local relay. A test client signs the user's events at the
 * start: an all-day event over two days, two timed ones today, one starting in ten minutes, and an
 * accepted RSVP to it. withCalendars publishes these, starts the reminder scans, logs in, opens
 * Calendars and waits for the first event before running each test. The tests cover the day
 * agenda's order and paging, creating, editing and deleting a collection, and when reminders get
 * posted.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.moderation.notifications.NotificationSpec
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.app.DesktopNotifications
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.startCalendarReminders
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The Calendars jobs from the program's start: a test client signs the user's events (an all-day
 * one over two days, two timed ones today, one in ten minutes) and an accepted RSVP; the user logs
 * in and opens Calendars from the rail.
 */
@OptIn(ExperimentalTestApi::class)
class CalendarsTest {
    /**
     * The same keys sign the events and log in, so every event belongs to the user and me appears
     * in the a-tag addresses.
     */
    private val keys = KeyPair()
    private val signer = NostrSignerInternal(keys)
    private val me = signer.pubKey
    /**
     * Today and the zone are fixed once, so the hours built by at all fall on the same local day.
     */
    private val today = LocalDate.now()
    private val zone = ZoneId.systemDefault()

    /**
     * Gives epoch seconds for today at the given hour in the system zone; at(18), for example, is
     * today at 18:00 local time.
     */
    private fun at(hour: Int) = today.atTime(hour, 0).atZone(zone).toEpochSecond()

    /**
     * The Lisbon event is all-day, with dates from today to two days on, and the UI is expected to
     * show it as two days. Breakfast runs 8 to 9 and dinner 18 to 20. The untitled standup starts
     * 600 seconds after now and ends after 1800. The kind 31925 RSVP accepts it through the
     * address 31923:me:standup.
     */
    private fun calendarEvents(now: Long): List<Event> =
        listOf(
            event(31922, "lisbon", "title" to "Lisbon trip", "start" to today.toString(), "end" to today.plusDays(2).toString(), "location" to "Lisbon"),
            event(31923, "dinner", "title" to "Dinner with Ana", "start" to "${at(18)}", "end" to "${at(20)}"),
            event(31923, "breakfast", "title" to "Breakfast", "start" to "${at(8)}", "end" to "${at(9)}"),
            event(31923, "standup", "start" to "${now + 600}", "end" to "${now + 1800}"),
            event(31925, "rsvp-standup", "a" to "31923:$me:standup", "status" to "accepted"),
        )

    /**
     * Puts the d tag first and signs at the current time with empty content; for example,
     * event(31923, "dinner", "title" to "Dinner with Ana") has the tags
     * [["d","dinner"],["title","Dinner with Ana"]].
     */
    private fun event(
        kind: Int,
        dTag: String,
        vararg tags: Pair<String, String>,
    ): Event = signer.signSync(TimeUtils.now(), kind, (listOf("d" to dTag) + tags).map { arrayOf(it.first, it.second) }.toTypedArray(), "")

    /**
     * Every event must be confirmed before reminders start and before login. By default
     * notifications are discarded, and the block runs only once "Lisbon trip" shows.
     */
    private fun withCalendars(
        notifications: DesktopNotifications = DesktopNotifications(show = {}),
        block: suspend ComposeUiTest.(LocalRelay, DesktopAppServices) -> Unit,
    ) {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("calendars").toFile())
        val services = DesktopAppServices(modules)
        try {
            runBlocking { calendarEvents(TimeUtils.now()).forEach { assertTrue(client.publishAndConfirm(it, relays)) } }
            // Reminders start before login, and a single services instance is shared with the
            // shell and passed to the block.
            startCalendarReminders(modules, services, notifications)
            runBlocking { modules.sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            runUiTest {
                setContent { AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, services, client, relays) } }
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Calendars").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Calendars").performScrollTo().performClick()
                waitForText("Lisbon trip")
                block(relay, services)
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }

    /**
     * Waits up to 30 seconds for at least one node with exactly this text.
     */
    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The top edge in root coordinates orders nodes on screen; fetchSemanticsNode fails unless
     * exactly one node matches.
     */
    private fun ComposeUiTest.top(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun theDayAgendaShowsTodaysEventsByStartAndTheNextDayOfATwoDayEvent() =
        withCalendars { _, _ ->
            waitForText("Dinner with Ana")
            // The all-day event is labelled as its first of two days, and "Lisbon" is matched as
            // the location, apart from the title "Lisbon trip".
            onNodeWithText("Day 1 of 2").assertExists()
            onNodeWithText("Lisbon").assertExists()
            // The all-day row comes above breakfast, and breakfast (8:00) above dinner (18:00):
            // timed events are ordered by start.
            assertTrue(top("All day") < top("Breakfast"))
            assertTrue(top("Breakfast") < top("Dinner with Ana"))

            // The next day shows the all-day event's second day and none of today's timed events;
            // Today brings them back.
            onNodeWithContentDescription("Next day").performClick()
            waitForText("Day 2 of 2")
            onNodeWithText("Dinner with Ana").assertDoesNotExist()
            onNodeWithText("Today").performClick()
            waitForText("Dinner with Ana")
        }

    @Test
    fun aCollectionNeedsATitleThenIsPublishedEditedAndDeleted() =
        withCalendars { relay, _ ->
            val collections = listOf(Filter(authors = listOf(me), kinds = listOf(31924)))
            onNodeWithText("New collection").performClick()
            waitForText("Give the collection a title")
            // Saving without a title keeps the error visible and publishes nothing.
            onNodeWithContentDescription("Save").performClick()
            waitForIdle()
            onNodeWithText("Give the collection a title").assertExists()
            assertTrue(relay.query(collections).isEmpty())

            onNode(hasSetTextAction() and hasText("Title")).performTextInput("Trips")
            // Clicking events in the editor adds them to the collection.
            onNodeWithText("Lisbon trip").performClick()
            onNodeWithText("Dinner with Ana").performClick()
            onNodeWithContentDescription("Save").performClick()
            waitUntil(timeoutMillis = 30_000) { relay.query(collections).isNotEmpty() }
            // The single collection holds a tags with the kind:pubkey:d addresses of the two
            // chosen events.
            assertEquals(listOf("31922:$me:lisbon", "31923:$me:dinner"), relay.query(collections).single().tags.filter { it[0] == "a" }.map { it[1] })

            waitForText("Trips")
            onNodeWithContentDescription("Edit collection").performClick()
            waitForText("Delete collection")
            // Clicking a chosen event again removes it, leaving one a tag.
            onNodeWithText("Dinner with Ana").performClick()
            onNodeWithContentDescription("Save").performClick()
            waitUntil(timeoutMillis = 30_000) { relay.query(collections).single().tags.count { it[0] == "a" } == 1 }

            waitForText("Trips")
            onNodeWithContentDescription("Edit collection").performClick()
            onNodeWithText("Delete collection").performScrollTo().performClick()
            waitForText("Delete this collection?")
            onNodeWithText("Delete").performClick()
            // Deleting publishes a kind 5 event from the user, and the collection's title then
            // disappears from the screen.
            waitUntil(timeoutMillis = 30_000) { relay.query(listOf(Filter(authors = listOf(me), kinds = listOf(5)))).isNotEmpty() }
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Trips").fetchSemanticsNodes().isEmpty() }
        }

    @Test
    fun turnedOnRemindersPostOnceForTheAcceptedEventStartingSoon() {
        // A concurrent list, so posts from the scans and reads on the test thread need no locking.
        val posted = CopyOnWriteArrayList<NotificationSpec>()
        withCalendars(DesktopNotifications(show = { posted.add(it) })) { _, services ->
            // Off: the scans find nothing to post.
            services.setCalendarRemindersScheduled(true)
            // The scans get 2.5 seconds to run with the reminder setting still off.
            Thread.sleep(2_500)
            assertTrue(posted.isEmpty())
            services.setCalendarRemindersScheduled(false)

            // The Reminders screen shows the default lead time of 15 minutes; the standup starts
            // 600 seconds away, within the 900-second lead, and has an accepted RSVP.
            onNodeWithText("Reminders").performClick()
            onNodeWithText("15 minutes before").assertExists()
            onNodeWithText("Event reminders").performClick()
            // Turning the setting on is enough to get a post within 30 seconds.
            waitUntil(timeoutMillis = 30_000) { posted.isNotEmpty() }
            assertEquals("Event reminder", posted.single().title)
            assertEquals("Starts in 10 minutes", posted.single().body)

            // Scheduling off then on runs the scans again; one second later there is still just
            // one post for the same event.
            services.setCalendarRemindersScheduled(false)
            services.setCalendarRemindersScheduled(true)
            Thread.sleep(1_000)
            assertEquals(1, posted.size)
        }
    }
}
