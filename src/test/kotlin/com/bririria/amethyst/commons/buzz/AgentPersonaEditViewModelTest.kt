/*
 * Drives AgentPersonaEditViewModel through creating a persona. A slug with a space keeps canSave
 * false. A valid slug plus display name, model and shared flag enables it, and save publishes a
 * PersonaEvent that the test finds in LocalCache under the account's key and that slug. A second
 * editor bound to the same slug loads the stored model and locks the slug, so onSlugChange leaves
 * it unchanged.
 */
package com.bririria.amethyst.commons.buzz

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.quartz.buzz.apPersonas.PersonaEvent
import com.bririria.quartz.nip01Core.core.Address
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AgentPersonaEditViewModelTest {
    @Test
    fun aNewPersonaIsPublishedAsKind30175AndOpensAgainForEditingWithItsSlugLocked() {
        val account = mockAccountViewModel().account
        val editor = AgentPersonaEditViewModel()
        editor.bind(account, null)
        editor.onSlugChange("Code Helper")
        assertFalse(editor.state.value.canSave, "a slug with a space is refused")
        editor.onSlugChange("code-helper")
        editor.onDisplayNameChange("Code helper")
        editor.onModelChange("claude-sonnet-4-5")
        editor.onSharedChange(true)
        assertTrue(editor.state.value.canSave)
        val done = CompletableDeferred<Unit>()
        editor.save { done.complete(Unit) }
        // save reports completion only through its callback, so the test blocks on the deferred
        // for up to ten seconds before reading the cache; the cast below throws if no note was
        // stored.
        runBlocking { withTimeout(10_000) { done.await() } }

        val event = LocalCache.getAddressableNoteIfExists(Address(PersonaEvent.KIND, account.pubKey, "code-helper"))?.event as PersonaEvent
        assertEquals("Code helper", event.persona().displayName)
        assertEquals("claude-sonnet-4-5", event.persona().model)
        assertTrue(event.isShared())

        val again = AgentPersonaEditViewModel()
        again.bind(account, "code-helper")
        assertTrue(again.state.value.slugLocked)
        assertEquals("claude-sonnet-4-5", again.state.value.model)
        again.onSlugChange("other")
        assertEquals("code-helper", again.state.value.slug)
    }
}
