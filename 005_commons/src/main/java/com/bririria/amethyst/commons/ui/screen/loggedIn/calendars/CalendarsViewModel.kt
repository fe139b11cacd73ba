package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.feeds.FeedState
import com.bririria.amethyst.commons.feeds.FilterByListParams
import com.bririria.amethyst.commons.feeds.LoadedFeedState
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.nip52Calendar.FollowsGoing
import com.bririria.amethyst.commons.model.nip52Calendar.calendarLocalDayKeyRange
import com.bririria.amethyst.commons.search.calendar.LocalClock
import com.bririria.amethyst.commons.search.calendar.SearchDate
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip52Calendar.CalendarDateSlotEvent
import com.bririria.quartz.nip52Calendar.CalendarTimeSlotEvent
import com.bririria.quartz.nip52Calendar.calendar.CalendarCollectionEvent
import com.bririria.quartz.nip52Calendar.rsvp.CalendarRSVPEvent
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.ConcurrentHashMap

/**
 * The Calendars screen's state: the calendar events of the user and the ones the user accepted,
 * by local day, the day on screen, the user's collections (one may narrow the agenda to its
 * events), and which followed users go to which event.
 */
class CalendarsViewModel(
    val account: Account,
) : ViewModel() {
    private val cache = account.cache

    /** The day on screen, in days since 1970-01-01. */
    var visibleEpochDay by mutableLongStateOf(LocalClock.today().daysFromEpoch())

    val visibleDate: SearchDate get() = SearchDate.civilFromDays(visibleEpochDay)

    val dayListState = LazyListState()

    fun shiftDays(days: Int) {
        visibleEpochDay += days
    }

    /** The user's RSVP notes seen so far, kept while the screen lives. */
    val heldRsvps: MutableSet<AddressableNote> = ConcurrentHashMap.newKeySet()

    private val myRsvps: Flow<List<CalendarRSVPEvent>> =
        cache.observeEvents<CalendarRSVPEvent>(Filter(authors = listOf(account.pubKey), kinds = listOf(CalendarRSVPEvent.KIND)))

    private val requested: MutableSet<Address> = ConcurrentHashMap.newKeySet()

    /** The calendar events the user accepted; asks the relays once for each one the cache lacks. */
    private val attending: Flow<Set<Address>> =
        myRsvps.map { rsvps ->
            rsvps.forEach { AttendeeRsvpCollector(this).emit(it) }
            rsvps
                .filter { it.isAccepted() }
                .mapNotNull { it.calendarEventAddress() }
                .onEach { if (requested.add(it)) account.loadIfMissing(AddressableNoteLookup()(it)) }
                .toSet()
        }

    private val feed: StateFlow<LoadedFeedState> =
        combine(cache.observeNotes(Filter(kinds = listOf(CalendarDateSlotEvent.KIND, CalendarTimeSlotEvent.KIND))), attending) { notes, attended ->
            LoadedFeedState(notes.filter { it.event?.pubKey == account.pubKey || (it as? AddressableNote)?.address in attended }.toImmutableList())
        }.stateIn(viewModelScope, SharingStarted.Eagerly, LoadedFeedState(persistentListOf()))

    /** The user's collections (kind 31924), by title. */
    val ownCalendars: StateFlow<List<Note>> =
        flow {
            cache.observeNotes(Filter(authors = listOf(account.pubKey), kinds = listOf(CalendarCollectionEvent.KIND))).collect(OwnCalendarsSortCollector(this))
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The `d` tag of the collection the agenda is narrowed to; null shows every event. */
    val selectedCalendar = MutableStateFlow<String?>(null)

    private val calendarAddresses: Flow<Set<Address>?> =
        combine(selectedCalendar, ownCalendars) { dTag, calendars ->
            FilterAddressesAction()(dTag, calendars.mapNotNull { it.event as? CalendarCollectionEvent })
        }

    /** The agenda's events by local day (days since 1970-01-01); an event is under each day it covers. */
    val eventsByDay: StateFlow<Map<Long, List<Note>>> =
        combine(flow { emitNotesOf(FeedState.Loaded(feed)) }, calendarAddresses) { notes, addresses ->
            if (addresses == null) notes else notesCalendarFilter(notes, addresses)
        }.map(::byDay).stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** The followed users who accepted each event, refreshed as RSVPs arrive. */
    val followsGoing: StateFlow<FollowsGoing> =
        flow {
            combine(
                FollowsGoingMappedFlow(cache.live.newEventBundles.flatMapConcat { notes -> notes.mapNotNull(Note::event).filter { it.kind == CalendarRSVPEvent.KIND }.asFlow() })
                    .onStart { FollowsGoingStartEmitter()(this) },
                account.kind3FollowList.flow,
                account.hiddenUsers.flow,
            ) { u, list, hidden -> FollowsGoingFilterParams()(u, list, hidden) }
                .collect(FollowsGoingFoldCollector(this, this@CalendarsViewModel))
        }.stateIn(viewModelScope, SharingStarted.Eagerly, FollowsGoing())

    /** Who among the users [params] keeps accepted each calendar event the cache holds an RSVP for. */
    fun foldFollowsGoing(params: FilterByListParams): FollowsGoing =
        FollowsGoing(
            cache
                .notesMatching(Filter(kinds = listOf(CalendarRSVPEvent.KIND)))
                .mapNotNull { it.event as? CalendarRSVPEvent }
                .filter { it.isAccepted() && params.match(it) }
                .groupBy({ it.calendarEventAddress() }, { it.pubKey })
                .mapNotNull { (address, going) -> address?.let { it to going.toSet() } }
                .toMap(),
        )

    private fun byDay(notes: List<Note>): Map<Long, List<Note>> {
        val days = HashMap<Long, MutableList<Note>>()
        notes.forEach { note ->
            val range = calendarLocalDayKeyRange(note) ?: return@forEach
            // A runaway end date is cut to a year of days.
            for (day in range.first..minOf(range.last, range.first + MAX_DAYS)) days.getOrPut(day) { ArrayList() }.add(note)
        }
        return days
    }

    companion object {
        private const val MAX_DAYS = 366L
    }
}
