/*
 * Holds the edit form for a meeting space and publishes its next version. bind must run first: it
 * stores the account and the event and refills the form. The setters then each change one field in
 * state. save and closeRoom pass a template builder to publish, which signs and sends on IO. After
 * each success the signed event replaces the stored one, so the next save or close builds on the
 * version just published.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.nests.room.edit

import androidx.lifecycle.ViewModel
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip53LiveActivities.meetingSpaces.MeetingSpaceEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** What [EditNestSheet] shows: the form's fields, the last failure, and whether a publish runs. */
data class EditNestState(
    val roomName: String = "",
    val summary: String = "",
    val serviceUrl: String = "",
    val endpointUrl: String = "",
    val imageUrl: String = "",
    val error: String? = null,
    val isPublishing: Boolean = false,
) {
    /** A room needs a name, and one publish runs at a time. */
    val canSubmit: Boolean get() = roomName.isNotBlank() && !isPublishing
}

/**
 * Edits a meeting space the user hosts: [bind] fills the form from the event, [save] publishes the
 * next version with the form's fields, [closeRoom] the next version with status `closed`. Both sign
 * through the account; a failure (a read-only login, a refusing signer) becomes [EditNestState.error].
 */
class EditNestViewModel : ViewModel() {
    /**
     * The private mutable flow behind the read-only state; every change is either an update or a
     * whole new value.
     */
    private val mutableState = MutableStateFlow(EditNestState())
    val state: StateFlow<EditNestState> = mutableState

    /**
     * Both stay null until bind runs; while either is null, publish returns false and leaves the
     * state untouched.
     */
    private var accountViewModel: AccountViewModel? = null
    private var event: MeetingSpaceEvent? = null

    fun bind(
        accountViewModel: AccountViewModel,
        event: MeetingSpaceEvent,
    ) {
        this.accountViewModel = accountViewModel
        this.event = event
        // This is a whole new state, so a rebind also clears any earlier error and publishing
        // flag; a missing tag becomes an empty field.
        mutableState.value =
            EditNestState(
                roomName = event.room().orEmpty(),
                summary = event.summary().orEmpty(),
                serviceUrl = event.service().orEmpty(),
                endpointUrl = event.endpoint().orEmpty(),
                imageUrl = event.image().orEmpty(),
            )
    }

    fun setRoomName(value: String) = mutableState.update { it.copy(roomName = value) }

    fun setSummary(value: String) = mutableState.update { it.copy(summary = value) }

    fun setServiceUrl(value: String) = mutableState.update { it.copy(serviceUrl = value) }

    fun setEndpointUrl(value: String) = mutableState.update { it.copy(endpointUrl = value) }

    fun setImageUrl(value: String) = mutableState.update { it.copy(imageUrl = value) }

    /** Publishes the form as the room's next version; true once signed and sent. */
    suspend fun save(): Boolean {
        // The form is read once here, so edits typed while signing do not change what is
        // published.
        val form = state.value
        if (!form.canSubmit) return false
        return publish { MeetingSpaceEvent.edit(it, form.roomName, form.summary, form.serviceUrl, form.endpointUrl, form.imageUrl) }
    }

    /** Publishes the room's next version with status `closed`; true once signed and sent. */
    suspend fun closeRoom(): Boolean {
        // Closing needs no room name, so only a running publish blocks it.
        if (state.value.isPublishing) return false
        return publish { MeetingSpaceEvent.close(it) }
    }

    private suspend fun publish(template: (MeetingSpaceEvent) -> EventTemplate<MeetingSpaceEvent>): Boolean {
        val account = accountViewModel?.account ?: return false
        val space = event ?: return false
        mutableState.update { it.copy(isPublishing = true, error = null) }
        return try {
            // The signed event becomes the stored one only when both signing and sending return
            // without throwing.
            event = withContext(Dispatchers.IO) { account.sign(template(space)).also { account.sendAutomatic(it) } }
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of showing up as a form
            // error.
            throw e
        } catch (e: Exception) {
            mutableState.update { it.copy(error = e.message ?: e.toString()) }
            false
        } finally {
            // This runs on success, failure and cancellation, so the form never stays locked.
            mutableState.update { it.copy(isPublishing = false) }
        }
    }
}
