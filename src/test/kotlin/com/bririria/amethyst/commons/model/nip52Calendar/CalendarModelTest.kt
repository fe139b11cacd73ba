/*
 * Tests two calendar helpers over events that one signer consumes into a local cache, all dated
 * relative to a fixed now. The reminder scan is checked for which accepted events it posts, and
 * for leaving nothing in the log when a post fails. It must also not repeat a post the log already
 * holds. The day-range helper is checked for all-day and timed events that span one or more local
 * days.
 */
package com.bririria.amethyst.commons.model.nip52Calendar

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.CalendarReminderLogStore
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CalendarModelTest {
    private val signer = NostrSignerInternal(KeyPair())
    private val me = signer.pubKey
    private val cache = LocalCache()
    private val now = 1_800_000_000L

    private fun consume(
        kind: Int,
        dTag: String,
        vararg tags: Pair<String, String>,
    ): Event =
        signer.signSync<Event>(now - 100, kind, (listOf("d" to dTag) + tags).map { arrayOf(it.first, it.second) }.toTypedArray(), "").also {
            cache.justConsume(it, null, true)
        }

    private fun timed(
        dTag: String,
        start: Long,
        end: Long? = null,
    ) = consume(31923, dTag, *listOfNotNull("title" to dTag, "start" to "$start", end?.let { "end" to "$it" }).toTypedArray())

    private fun rsvp(
        dTag: String,
        status: String,
    ) = consume(31925, "rsvp-$dTag", "a" to "31923:$me:$dTag", "status" to status)

    @Test
    fun theScanPostsAcceptedEventsWithinTheLeadOnceAndRetriesAFailedPost() {
        val soon = timed("soon", now + 600)
        timed("later", now + 2400)
        timed("started", now - 300)
        timed("declined", now + 300)
        listOf("soon", "later", "started").forEach { rsvp(it, "accepted") }
        rsvp("declined", "declined")
        val log = CalendarReminderLogStore(AppPreferenceStores(Files.createTempDirectory("log").toFile()).getDataStore("log"))
        val posted = ArrayList<CalendarReminderScanner.Due>()
        // With a lead of 15: soon, 600 s ahead (10 minutes), is due; later, 2400 s ahead (40
        // minutes), is beyond the lead; started has already begun; declined has a declined RSVP.
        // The callback's result tells the scan whether the post worked.
        fun scan(result: Boolean) = runBlocking { CalendarReminderScanner.scan(setOf(me), 15, log, now, cache) { posted.add(it); result } }

        // A post that fails is not recorded: the next scan tries again.
        scan(false)
        scan(true)
        assertEquals(listOf(soon.id, soon.id), posted.map { it.eventId })
        assertEquals("soon", posted.last().title)
        assertEquals(10, posted.last().minutesAway)

        // Already posted: not again.
        scan(true)
        assertEquals(2, posted.size)
    }

    @Test
    fun aMultiDayEventCoversEachLocalDayItTouches() {
        val zone = ZoneId.systemDefault()
        val day = LocalDate.of(2027, 3, 10)
        val midnight = day.plusDays(1).atStartOfDay(zone).toEpochSecond()
        fun range(event: Event) = calendarLocalDayKeyRange(cache.getAddressableNoteIfExists(LocalCache.addressOf(event)!!)!!)

        // All-day: the end date is the day after the last.
        val trip = consume(31922, "trip", "start" to "$day", "end" to "${day.plusDays(2)}")
        // The end date is exclusive, so day to day+2 covers day and day+1.
        assertEquals(day.toEpochDay()..day.toEpochDay() + 1, range(trip))
        assertEquals(day.toEpochDay()..day.toEpochDay(), range(consume(31922, "one", "start" to "$day")))

        // Timed: ending at midnight stays on its day; running past it covers the next.
        assertEquals(day.toEpochDay()..day.toEpochDay(), range(timed("evening", midnight - 3600, midnight)))
        // Timed ranges use the system zone: ending exactly at midnight keeps one day, and ending
        // an hour past it adds the next.
        assertEquals(day.toEpochDay()..day.toEpochDay() + 1, range(timed("night", midnight - 3600, midnight + 3600)))
        // An event with no start tag gives no range.
        assertNull(range(consume(31923, "unscheduled", "title" to "x")))
    }
}
