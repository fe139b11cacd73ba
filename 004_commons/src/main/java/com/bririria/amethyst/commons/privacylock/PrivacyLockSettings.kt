/*
 * Holds the privacy lock's state as observable flows, so screens react to changes. The top-level
 * functions apply the lockout policy on that state. recordFailedUnlock raises the count and moves
 * lockedOutUntil, isLockedOut compares it with the clock, and resetFailedUnlocks clears both.
 * Callers pass the current time in milliseconds, so the policy itself never reads a clock.
 */
package com.bririria.amethyst.commons.privacylock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the privacy lock guards. */
enum class LockScope {
    /** Opening the app. */
    App,
}

/**
 * The privacy lock's state: the password's hash ([PasswordHasher] format, null when no password is
 * set), which [LockScope]s ask for it, and the failed-unlock count behind the lockout.
 */
class PrivacyLockSettings(
    passwordHashed: String? = null,
    lockedScopes: Set<LockScope> = emptySet(),
) {
    /**
     * Writable by anyone holding the settings; null means no password is set.
     */
    val passwordHashed = MutableStateFlow(passwordHashed)

    /**
     * One flow per LockScope is created up front, so getValue always finds an entry.
     */
    private val scopes = LockScope.entries.associateWith { MutableStateFlow(it in lockedScopes) }

    /** Failed unlocks in a row, and until when (epoch millis) unlocking is refused. */
    val failedUnlocks = MutableStateFlow(0)
    /**
     * 0 means no lockout, since every real clock time is later.
     */
    val lockedOutUntil = MutableStateFlow(0L)

    /**
     * Returns the same flow that setScopeLocked writes, so observers see each change.
     */
    fun scopeFlow(scope: LockScope): StateFlow<Boolean> = scopes.getValue(scope)

    fun setScopeLocked(
        scope: LockScope,
        locked: Boolean,
    ) {
        scopes.getValue(scope).value = locked
    }
}

/** Failed unlocks allowed before the lockout starts. */
const val FREE_ATTEMPTS = 5

/** The first lockout; each further failure doubles it, up to [MAX_LOCKOUT_MS]. */
const val FIRST_LOCKOUT_MS = 30_000L
/**
 * One hour.
 */
const val MAX_LOCKOUT_MS = 3_600_000L

/** Whether [scope] asks for the password. */
fun enabledFor(
    settings: PrivacyLockSettings,
    scope: LockScope,
): StateFlow<Boolean> = settings.scopeFlow(scope)

/** True while too many failed unlocks keep unlocking refused. */
fun isLockedOut(
    settings: PrivacyLockSettings,
    nowMillis: Long,
): Boolean = nowMillis < settings.lockedOutUntil.value

/** Counts a failed unlock; from the [FREE_ATTEMPTS]th on, each one locks unlocking out for longer. */
fun recordFailedUnlock(
    settings: PrivacyLockSettings,
    nowMillis: Long,
) {
    val failures = settings.failedUnlocks.value + 1
    settings.failedUnlocks.value = failures
    // Failures one to four only count. The fifth locks for 30 s, the sixth for 60 s, the seventh
    // for 120 s; the twelfth would give 30,000 × 128 = 3,840,000 ms, so it is capped at one hour.
    if (failures >= FREE_ATTEMPTS) {
        // Limiting the shift keeps the Long from overflowing on very long failure streaks; the
        // hour cap applies anyway.
        val doublings = (failures - FREE_ATTEMPTS).coerceAtMost(16)
        // The lockout runs from this failure and replaces any earlier end time.
        settings.lockedOutUntil.value = nowMillis + (FIRST_LOCKOUT_MS shl doublings).coerceAtMost(MAX_LOCKOUT_MS)
    }
}

fun resetFailedUnlocks(settings: PrivacyLockSettings) {
    // Clearing both fields means the next failure counts from one, and any running lockout ends at
    // once.
    settings.failedUnlocks.value = 0
    settings.lockedOutUntil.value = 0L
}
