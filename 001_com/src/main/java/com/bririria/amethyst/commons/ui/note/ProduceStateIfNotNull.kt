/*
 * This gives a state that holds a value which may already be known. A value given at the start is
 * used at once. Otherwise a producer coroutine fills the value in later. A private adapter passes
 * the producer's writes to the remembered state and holds the producer open until Compose cancels
 * it.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Like [androidx.compose.runtime.produceState], for a value that may already be at hand: a non-null
 * [initialValue] is the state at once and [producer] never runs; a null one starts [producer],
 * which sets the value when it has it. Both start over when [key1] changes.
 */
@Composable
fun <T> produceStateIfNotNull(
    initialValue: T?,
    key1: Any?,
    producer: suspend ProduceStateScope<T?>.() -> Unit,
): State<T?> {
    // The state is remembered per key1. A new key therefore starts again from the new initialValue
    // and drops whatever the old producer set.
    val result = remember(key1) { mutableStateOf(initialValue) }
    // The effect restarts when key1 changes, and that cancels the producer still running for the
    // old key.
    LaunchedEffect(key1) {
        // This reads the value that was just remembered. A non-null initialValue skips the
        // producer completely.
        if (result.value == null) {
            // Writes through the scope go straight to result, because the scope delegates
            // MutableState to it.
            StateProducerScope(result, coroutineContext).producer()
        }
    }
    return result
}

/**
 * This lets a plain MutableState act as a ProduceStateScope. Reads and writes are passed to the
 * given state.
 */
private class StateProducerScope<T>(
    state: MutableState<T>,
    override val coroutineContext: CoroutineContext,
) : ProduceStateScope<T>,
    MutableState<T> by state {
    override suspend fun awaitDispose(onDispose: () -> Unit): Nothing {
        try {
            // The empty block never resumes. The only way out is cancellation of the effect's
            // coroutine.
            suspendCancellableCoroutine<Nothing> { }
        } finally {
            // The finally block makes onDispose run on cancellation, which happens when the key
            // changes or the composable leaves composition.
            onDispose()
        }
    }
}
