/*
 * Holds the persona editor's form as one immutable state in a state flow and turns it into a
 * signed persona event. bind must come first: it sets the account and, for an existing slug, fills
 * the form from the cached event, keeping that event as prior. Each change handler copies one
 * field. save checks canSave, builds the content from trimmed fields, and signs and sends on the
 * view model scope. It then locks the slug, so later saves replace the same persona.
 */
package com.bririria.amethyst.commons.buzz

import androidx.compose.runtime.Immutable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.buzz.apPersonas.PersonaContent
import com.bririria.quartz.buzz.apPersonas.PersonaEvent
import com.bririria.quartz.nip01Core.core.Address
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the persona editor shows; [slugLocked] while an existing persona is edited. */
@Immutable
data class AgentPersonaEditState(
    val slug: String = "",
    val slugLocked: Boolean = false,
    val displayName: String = "",
    val systemPrompt: String = "",
    val model: String = "",
    val provider: String = "",
    val runtime: String = "",
    val avatarUrl: String = "",
    val description: String = "",
    val shared: Boolean = false,
    val threadSessions: Boolean = false,
    val error: String? = null,
    val isSaving: Boolean = false,
) {
    /** A slug is lowercase letters, digits and dashes. */
    val canSave: Boolean get() = !isSaving && displayName.isNotBlank() && slug.isNotEmpty() && slug.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
}

/** Edits one of the account's personas (kind 30175) and publishes it. */
class AgentPersonaEditViewModel : ViewModel() {
    private val mutableState = MutableStateFlow(AgentPersonaEditState())
    val state: StateFlow<AgentPersonaEditState> = mutableState

    /**
     * Null until bind; save does nothing without it.
     */
    private var account: Account? = null
    /**
     * The event being edited. Its allowlist and creation time carry into the next version, and
     * after a save it becomes the event just sent.
     */
    private var prior: PersonaEvent? = null

    /** Binds to [account]; with a [slug], loads that persona from the cache once. */
    fun bind(
        account: Account,
        slug: String?,
    ) {
        // Binding the same account again does nothing, so repeated calls keep unsaved edits; a
        // different slug with the same account is ignored too.
        if (this.account === account) return
        this.account = account
        // A new persona keeps the default form: empty and unlocked.
        if (slug == null) return
        val event = account.cache.getAddressableNoteIfExists(Address(PersonaEvent.KIND, account.pubKey, slug))?.event as? PersonaEvent
        prior = event
        // A slug with no cached event still locks the slug, with empty fields and prior left null.
        val persona = event?.personaOrNull() ?: PersonaContent()
        mutableState.value =
            AgentPersonaEditState(
                slug = slug,
                slugLocked = true,
                displayName = persona.displayName.orEmpty(),
                systemPrompt = persona.systemPrompt.orEmpty(),
                model = persona.model.orEmpty(),
                provider = persona.provider.orEmpty(),
                runtime = persona.runtime.orEmpty(),
                avatarUrl = persona.avatarUrl.orEmpty(),
                description = persona.description.orEmpty(),
                shared = event?.isShared() ?: false,
                threadSessions = persona.threadSessions ?: false,
            )
    }

    /**
     * Ignored once the slug is locked. "My Bot " becomes "my bot", which canSave still rejects for
     * its space.
     */
    fun onSlugChange(value: String) = mutableState.update { if (it.slugLocked) it else it.copy(slug = value.trim().lowercase()) }

    fun onDisplayNameChange(value: String) = mutableState.update { it.copy(displayName = value) }

    fun onSystemPromptChange(value: String) = mutableState.update { it.copy(systemPrompt = value) }

    fun onModelChange(value: String) = mutableState.update { it.copy(model = value) }

    fun onProviderChange(value: String) = mutableState.update { it.copy(provider = value) }

    fun onRuntimeChange(value: String) = mutableState.update { it.copy(runtime = value) }

    fun onAvatarUrlChange(value: String) = mutableState.update { it.copy(avatarUrl = value) }

    fun onDescriptionChange(value: String) = mutableState.update { it.copy(description = value) }

    fun onSharedChange(value: Boolean) = mutableState.update { it.copy(shared = value) }

    fun onThreadSessionsChange(value: Boolean) = mutableState.update { it.copy(threadSessions = value) }

    /** Signs and publishes the persona; [onDone] runs once it is sent, a failure shows as [AgentPersonaEditState.error]. */
    fun save(onDone: () -> Unit) {
        val account = account ?: return
        // This snapshot is what gets published; edits made while saving are not in it.
        val s = mutableState.value
        if (!s.canSave) return
        // isSaving makes canSave false, so a second call returns above until this one ends.
        mutableState.update { it.copy(isSaving = true, error = null) }
        viewModelScope.launch {
            try {
                // Blank optional fields become null. The system prompt is not trimmed, and the
                // allowlist is never edited here, only carried over from prior.
                val persona =
                    PersonaContent(
                        displayName = s.displayName.trim(),
                        description = s.description.trim().ifEmpty { null },
                        systemPrompt = s.systemPrompt.ifBlank { null },
                        respondToAllowlist = prior?.personaOrNull()?.respondToAllowlist,
                        model = s.model.trim().ifEmpty { null },
                        provider = s.provider.trim().ifEmpty { null },
                        runtime = s.runtime.trim().ifEmpty { null },
                        avatarUrl = s.avatarUrl.trim().ifEmpty { null },
                        threadSessions = s.threadSessions,
                    )
                // The slug is the persona's d identifier, the same one bind looked it up by.
                val event = account.sign(PersonaEvent.build(persona, s.slug, s.shared, prior?.createdAt))
                account.sendMyPublicAndPrivateOutbox(event)
                prior = event
                // With the slug locked, further saves stay on the same address.
                mutableState.update { it.copy(isSaving = false, slugLocked = true) }
                onDone()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as an error.
                throw e
            } catch (e: Exception) {
                // Any other failure, in signing or in sending, ends saving and shows the message;
                // onDone is not called.
                mutableState.update { it.copy(isSaving = false, error = e.message ?: e.toString()) }
            }
        }
    }
}
