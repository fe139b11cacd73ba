/*
 * Backs the calendar collection editor with Compose state: the title, the description and the
 * chosen event addresses, plus a live list of the user's own date and time slot events to choose
 * from. init binds the account and collection, copies the stored collection into the fields, and
 * restarts the observer that keeps the choices sorted. publish signs a new version under the same
 * d tag, and deleteLoaded signs a deletion request for it; both send through the account.
 */
package com.bririria.amethyst.commons.calendars.create

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.nip52Calendar.appointmentView
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip52Calendar.CalendarDateSlotEvent
import com.bririria.quartz.nip52Calendar.CalendarTimeSlotEvent
import com.bririria.quartz.nip52Calendar.calendar.CalendarCollectionEvent
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

/** One of the user's calendar events, as the collection editor lists it. */
@Immutable
data class OwnedAppointmentSummary(
    val address: Address,
    val title: String,
    val startSeconds: Long?,
    val isAllDay: Boolean,
)

/**
 * The calendar collection editor: a new collection, or the user's collection [init] names by its
 * `d` tag, with its title, description and the user's events it holds.
 */
class NewCalendarCollectionViewModel : ViewModel() {
    private var account: Account? = null
    private var editDTag: String? = null
    /**
     * The last version read or sent. It drives isEditing, the d tag, and the creation-time floor
     * for the next publish.
     */
    private var loaded: CalendarCollectionEvent? = null
    /**
     * Only one observer runs at a time; init cancels the previous one before starting another.
     */
    private var appointmentsJob: Job? = null

    val title: MutableState<String> = mutableStateOf("")
    val description: MutableState<String> = mutableStateOf("")
    val selectedAddresses = mutableStateListOf<Address>()

    private val appointments = mutableStateOf<List<OwnedAppointmentSummary>>(emptyList())
    val availableAppointments: State<List<OwnedAppointmentSummary>> = appointments

    /** Loads the collection [editDTag] of [account] (none: a new one); again for the same pair does nothing. */
    fun init(
        account: Account,
        editDTag: String?,
    ) {
        // Binding the same account and tag again keeps unsaved edits.
        if (this.account === account && this.editDTag == editDTag) return
        this.account = account
        this.editDTag = editDTag
        // A tag with no cached collection leaves loaded null. The editor then acts as new, but
        // publish still uses that tag.
        loaded = editDTag?.let { account.cache.getAddressableNoteIfExists(Address(CalendarCollectionEvent.KIND, account.pubKey, it))?.event as? CalendarCollectionEvent }
        title.value = loaded?.title().orEmpty()
        description.value = loaded?.content.orEmpty()
        selectedAddresses.clear()
        // distinct keeps one entry per address, so a single toggle removes it.
        loaded?.calendarEventAddresses()?.distinct()?.let { selectedAddresses.addAll(it) }
        appointmentsJob?.cancel()
        appointmentsJob =
            viewModelScope.launch {
                account.cache
                    .observeNotes(Filter(authors = listOf(account.pubKey), kinds = listOf(CalendarDateSlotEvent.KIND, CalendarTimeSlotEvent.KIND)))
                    .collect { notes -> appointments.value = notes.mapNotNull(::summaryOf).sortedBy { it.startSeconds ?: Long.MAX_VALUE } }
            }
    }

    private fun summaryOf(note: com.bririria.amethyst.commons.model.Note): OwnedAppointmentSummary? {
        // Notes that are not addressable, or that have no appointment view, are left out.
        val address = (note as? AddressableNote)?.address ?: return null
        val view = appointmentView(note) ?: return null
        return OwnedAppointmentSummary(address, view.title.orEmpty(), view.startSeconds, view.isAllDay)
    }

    fun isValid(): Boolean = title.value.isNotBlank()

    fun isEditing(): Boolean = loaded != null

    fun toggle(address: Address) {
        // remove returns false when the address was not chosen, so the same call both adds and
        // removes.
        if (!selectedAddresses.remove(address)) selectedAddresses.add(address)
    }

    /** Signs and sends the collection; false (nothing sent) while it has no title. */
    suspend fun publish(): Boolean {
        val account = account ?: return false
        if (!isValid()) return false
        // A new collection gets a random UUID as its d tag; later publishes reuse it through
        // loaded.
        val dTag = loaded?.dTag() ?: editDTag ?: UUID.randomUUID().toString()
        // An edit must be newer than the version it replaces, even within the same second.
        val createdAt = maxOf(TimeUtils.now(), (loaded?.createdAt ?: 0) + 1)
        // Title and description are trimmed, and the chosen addresses go in the order they were
        // selected.
        val event = account.sign(CalendarCollectionEvent.build(dTag, title.value.trim(), description.value.trim(), selectedAddresses.toList(), createdAt))
        account.sendMyPublicAndPrivateOutbox(event)
        // Keeping the sent event lets the next publish, and deleteLoaded, see it even before the
        // cache does.
        loaded = event
        return true
    }

    /** Signs and sends a deletion request for the loaded collection; false when none is loaded. */
    suspend fun deleteLoaded(): Boolean {
        val account = account ?: return false
        val event = loaded ?: return false
        // Not older than the version it deletes, which a quick edit may have dated a second ahead.
        account.sendMyPublicAndPrivateOutbox(account.sign(DeletionRequestEvent.build(listOf(event), createdAt = maxOf(TimeUtils.now(), event.createdAt))))
        // After a delete, isEditing is false. A later publish reuses editDTag when one was given,
        // else it draws a new UUID.
        loaded = null
        return true
    }
}
