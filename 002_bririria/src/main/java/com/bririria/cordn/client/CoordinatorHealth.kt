/*
 * Tracks a coordinator's last success and last failure times in a StateFlow, so observers see each
 * change; isDown compares the two timestamps.
 */
package com.bririria.cordn.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** When a coordinator last answered and last failed. */
class CoordinatorHealth {
    data class State(
        val lastSuccessAt: Long? = null,
        val lastFailureAt: Long? = null,
        val lastError: String? = null,
    ) {
        /** Down when the latest attempt failed. */
        fun isDown(): Boolean = lastFailureAt != null && (lastSuccessAt == null || lastFailureAt > lastSuccessAt)
    }

    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable

    fun recordSuccess(at: Long) {
        mutable.value = mutable.value.copy(lastSuccessAt = at)
    }

    fun recordFailure(
        at: Long,
        error: String?,
    ) {
        mutable.value = mutable.value.copy(lastFailureAt = at, lastError = error)
    }
}
