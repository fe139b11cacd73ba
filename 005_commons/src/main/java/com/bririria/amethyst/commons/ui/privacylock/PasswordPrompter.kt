/*
 * Checks and replaces the privacy-lock password held in the shared settings, with hashing done on
 * the default dispatcher. Both verifyPassword and changePassword go through checked. It consults
 * the failed-unlock lockout before comparing against the stored hash, and it updates the failure
 * counter kept in the settings. The stored hash also serves as the availability flag: while it is
 * null, verification reports Unavailable and a change needs no current password.
 */
package com.bririria.amethyst.commons.ui.privacylock

import com.bririria.amethyst.commons.privacylock.LockScope
import com.bririria.amethyst.commons.privacylock.PasswordHasher
import com.bririria.amethyst.commons.privacylock.PrivacyLockSettings
import com.bririria.amethyst.commons.privacylock.enabledFor
import com.bririria.amethyst.commons.privacylock.isLockedOut
import com.bririria.amethyst.commons.privacylock.recordFailedUnlock
import com.bririria.amethyst.commons.privacylock.resetFailedUnlocks
import com.bririria.quartz.utils.TimeUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [CredentialPrompter] that verifies a raw password against the stored hash via
 * [PasswordHasher], honoring the failed-unlock lockout. [prompt] is not supported
 * and returns [PromptResult.Unavailable].
 */
internal class PasswordPrompter(
    private val settings: PrivacyLockSettings,
) : CredentialPrompter {
    override val usesPassword: Boolean = true

    /**
     * A null hash means no password has been set.
     */
    override val available: Boolean
        get() = settings.passwordHashed.value != null

    override suspend fun prompt(): PromptResult = PromptResult.Unavailable

    override suspend fun verifyPassword(password: CharArray): PromptResult =
        withContext(Dispatchers.Default) {
            // The hash is read once, so the verification and the legacy-format check both use the
            // same value.
            val stored = settings.passwordHashed.value ?: return@withContext PromptResult.Unavailable
            checked(password, stored) {
                // A legacy-format hash that just verified is re-hashed in the current format.
                if (PasswordHasher.isLegacyFormat(stored)) {
                    settings.passwordHashed.value = PasswordHasher.hash(password)
                }
            }
        }

    override suspend fun changePassword(
        current: CharArray?,
        new: CharArray?,
    ): PromptResult =
        withContext(Dispatchers.Default) {
            val stored = settings.passwordHashed.value
            // Verify the current password whenever one is set.
            if (stored != null) {
                val result =
                    if (current == null) {
                        // A password is set but none was supplied, so the change fails without
                        // touching the lockout counter.
                        PromptResult.Failed
                    } else {
                        checked(current, stored) {}
                    }
                // Failed or TemporaryLockout is returned as it is, and the stored hash and scopes
                // stay unchanged.
                if (result != PromptResult.Success) return@withContext result
            }
            if (new == null) {
                // Removing the password: turn off every enabled scope, then clear the stored hash.
                for (scope in LockScope.entries) {
                    // Only enabled scopes are written, and afterwards no scope remains locked
                    // while there is no hash to unlock it.
                    if (enabledFor(settings, scope).value) settings.setScopeLocked(scope, false)
                }
                settings.passwordHashed.value = null
            } else {
                settings.passwordHashed.value = PasswordHasher.hash(new)
            }
            PromptResult.Success
        }

    /**
     * Lockout-then-verify: a locked-out prompt is [PromptResult.TemporaryLockout]
     * without touching the hash; a verified password resets the counter and runs
     * [onSuccess]; a failure bumps the counter.
     */
    private inline fun checked(
        password: CharArray,
        stored: String,
        onSuccess: () -> Unit,
    ): PromptResult {
        // The lockout is checked first, so during a lockout even the correct password gets
        // TemporaryLockout and the counter is not bumped.
        if (isLockedOut(settings, TimeUtils.nowMillis())) return PromptResult.TemporaryLockout
        return if (PasswordHasher.verify(password, stored)) {
            resetFailedUnlocks(settings)
            onSuccess()
            PromptResult.Success
        } else {
            recordFailedUnlock(settings, TimeUtils.nowMillis())
            PromptResult.Failed
        }
    }
}
