/*
 * Drives PasswordPrompter against an in-memory PrivacyLockSettings through setting, verifying,
 * changing and removing a password, the failed-attempt lockout, and the upgrade of an old unsalted
 * SHA-256 hash. The prompter keeps the hash and the lockout time in the settings' state values,
 * which the test reads and also sets directly to end a lockout. The calls in the first test depend
 * on each other, because every failure adds to the same attempt count.
 */
package com.bririria.amethyst.commons.ui.privacylock

import com.bririria.amethyst.commons.privacylock.FREE_ATTEMPTS
import com.bririria.amethyst.commons.privacylock.LockScope
import com.bririria.amethyst.commons.privacylock.PasswordHasher
import com.bririria.amethyst.commons.privacylock.PrivacyLockSettings
import com.bririria.amethyst.commons.privacylock.enabledFor
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PasswordPrompterTest {
    @Test
    fun passwordIsCheckedChangedAndLockedOutAfterRepeatedFailures() =
        runBlocking {
            val settings = PrivacyLockSettings(lockedScopes = setOf(LockScope.App))
            val prompter = PasswordPrompter(settings)
            // With no password stored, verification returns Unavailable rather than Failed.
            assertEquals(PromptResult.Unavailable, prompter.verifyPassword("x".toCharArray()))
            // A null current password is accepted here, because no password is set yet.
            assertEquals(PromptResult.Success, prompter.changePassword(null, "open sesame".toCharArray()))
            // The stored hash must not contain the plaintext password.
            assertFalse("open sesame" in settings.passwordHashed.value!!)

            assertEquals(PromptResult.Success, prompter.verifyPassword("open sesame".toCharArray()))
            // Changing needs the current password.
            assertEquals(PromptResult.Failed, prompter.changePassword("guess".toCharArray(), "new".toCharArray()))
            // Once a password exists, a null current password is refused; the count below treats
            // only the wrong guess as a failed attempt.
            assertEquals(PromptResult.Failed, prompter.changePassword(null, "new".toCharArray()))

            // The wrong current password above was the first failed attempt.
            repeat(FREE_ATTEMPTS - 2) { assertEquals(PromptResult.Failed, prompter.verifyPassword("wrong".toCharArray())) }
            // The failure that reaches the limit starts the lockout: even the right password is refused.
            assertEquals(PromptResult.Failed, prompter.verifyPassword("wrong".toCharArray()))
            // Failures so far: 1 + (FREE_ATTEMPTS − 2) + 1 = FREE_ATTEMPTS, so the lockout is
            // running and even the correct password yields TemporaryLockout.
            assertEquals(PromptResult.TemporaryLockout, prompter.verifyPassword("open sesame".toCharArray()))

            // Setting lockedOutUntil to 0 ends the lockout without waiting for it to expire.
            settings.lockedOutUntil.value = 0
            // A null new password removes the password: the stored hash becomes null and the App
            // scope no longer counts as locked.
            assertEquals(PromptResult.Success, prompter.changePassword("open sesame".toCharArray(), null))
            assertNull(settings.passwordHashed.value)
            assertFalse(enabledFor(settings, LockScope.App).value)
        }

    @Test
    fun legacyHashVerifiesAndIsRehashed() =
        runBlocking {
            // Lowercase hex of an unsalted SHA-256 digest, the form that isLegacyFormat
            // recognises.
            val legacy = MessageDigest.getInstance("SHA-256").digest("pw".encodeToByteArray()).joinToString("") { "%02x".format(it) }
            val settings = PrivacyLockSettings(passwordHashed = legacy)
            // A successful check against a legacy hash rewrites it in the current format, and the
            // new hash must still accept the same password and reject a change of case.
            assertEquals(PromptResult.Success, PasswordPrompter(settings).verifyPassword("pw".toCharArray()))
            assertFalse(PasswordHasher.isLegacyFormat(settings.passwordHashed.value!!))
            assertTrue(PasswordHasher.verify("pw".toCharArray(), settings.passwordHashed.value!!))
            assertFalse(PasswordHasher.verify("pW".toCharArray(), settings.passwordHashed.value!!))
        }
}
