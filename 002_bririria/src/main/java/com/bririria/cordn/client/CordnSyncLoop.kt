/*
 * Repeats a suspend step forever and publishes Syncing, Idle or Retrying through state around each
 * wait. A success resets attempt, so one good step brings the wait back to intervalMs. run is left
 * only by cancellation or by a Throwable that is not an Exception.
 */
package com.bririria.cordn.client

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs [step] every [intervalMs] until cancelled; after a failure it waits twice as long each
 * time (up to [maxBackoffMs]) and says so in [state].
 */
class CordnSyncLoop(
    private val intervalMs: Long = 2000,
    private val maxBackoffMs: Long = 60_000,
    private val step: suspend () -> Unit,
) {
    sealed interface State {
        data object Idle : State

        data object Syncing : State

        data class Retrying(
            val attempt: Int,
            val inMs: Long,
            val reason: String,
        ) : State
    }

    private val mutable = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutable

    suspend fun run() {
        var attempt = 0
        while (true) {
            mutable.value = State.Syncing
            val wait =
                try {
                    step()
                    attempt = 0
                    mutable.value = State.Idle
                    intervalMs
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the general catch, so stopping the coroutine
                    // ends the loop instead of counting as a failed attempt.
                    throw e
                } catch (e: Exception) {
                    // The shift count is capped at 10 before the maxBackoffMs cap applies. With
                    // the defaults, the first failure waits 4000 ms, the second 8000, the third
                    // 16000, the fourth 32000, and from the fifth on 60000.
                    attempt++
                    val backoff = (intervalMs shl attempt.coerceAtMost(10)).coerceAtMost(maxBackoffMs)
                    mutable.value = State.Retrying(attempt, backoff, e.message ?: e.toString())
                    backoff
                }
            delay(wait)
        }
    }
}
