/*
 * A handshake between key storage code that needs text from the user and the dialog that gets it.
 * ask publishes a prompt and suspends until submit or cancel completes it, then clears it. A mutex
 * runs prompts strictly one after another, so the dialog only ever sees one.
 */
package com.bririria.amethyst.commons.keystorage

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A question the key storage asks the user; the dialog answers it with [submit] or [cancel]. */
sealed class KeyPrompt {
    /**
     * Completes once: whichever of submit or cancel comes first wins, and CompletableDeferred
     * ignores later calls.
     */
    internal val answer = CompletableDeferred<String?>()

    fun submit(text: String) {
        answer.complete(text)
    }

    fun cancel() {
        answer.complete(null)
    }

    /** The key file's password; [wrongPassword] after a password that did not open it. */
    class Unlock(
        val wrongPassword: Boolean = false,
    ) : KeyPrompt()

    /** A new password for the key file. */
    class CreatePassword : KeyPrompt()

    /** The private key (nsec) to keep; [error] says why the last one was refused. */
    class EnterKey(
        val error: String? = null,
    ) : KeyPrompt()
}

/** The prompts waiting for an answer, one at a time; the key storage host shows [pending]. */
class KeyPrompts {
    private val current = MutableStateFlow<KeyPrompt?>(null)
    private val oneAtATime = Mutex()

    val pending: StateFlow<KeyPrompt?> = current

    /** Shows [prompt] and waits for its answer: the text given, or null if cancelled. */
    suspend fun ask(prompt: KeyPrompt): String? =
        oneAtATime.withLock {
            current.value = prompt
            try {
                prompt.answer.await()
            } finally {
                // Runs even when the waiting coroutine is cancelled. It clears pending only if
                // pending still holds this prompt.
                current.compareAndSet(prompt, null)
            }
        }
}
