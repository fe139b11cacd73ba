/*
 * Checks the text a signing prompt shows. A new kind 0 profile is compared field by field with the
 * current one. Report (1984) and deletion (5) events are summarized, with a red flag when they
 * warrant a warning.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.connectedApps.consent.ProfileField
import com.bririria.amethyst.commons.connectedApps.consent.profileFieldChanges
import com.bririria.amethyst.commons.napplet.ui.deletionChange
import com.bririria.amethyst.commons.napplet.ui.reportChange
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SignerConsentDetailsTest {
    @Test
    fun thePromptSaysWhatSigningChangesAndWarnsOnRemovals(): Unit =
        runBlocking {
            val signer = NostrSignerInternal(KeyPair())
            val current: MetadataEvent = signer.sign(1, 0, emptyArray(), """{"name":"al","about":"hi","lud16":"al@x.com","custom":"1"}""")
            // Against the current profile, "name" changes, "about" stays, and "lud16" and "custom"
            // are dropped.
            val changes = profileFieldChanges(current, emptyArray(), """{"name":"alice","about":"hi"}""")!!
            assertEquals(listOf(ProfileField.NAME), changes.changed)
            // Only the dropped lud16 is reported, as LIGHTNING; the dropped "custom" field does
            // not appear in `removed`.
            assertEquals(listOf(ProfileField.LIGHTNING), changes.removed)
            assertTrue(changes.removesData)
            // Content that is not JSON gives no comparison at all.
            assertNull(profileFieldChanges(current, emptyArray(), "not json"))

            val report = reportChange(1984, arrayOf(arrayOf("p", "ab".repeat(32), "spam")))!!
            // A report with the reason "spam" is flagged, and the reason shows in its summary.
            assertTrue(report.removesRedFlag && "spam" in report.summary)
            val one = deletionChange(5, arrayOf(arrayOf("e", "cd".repeat(32)), arrayOf("k", "1")))!!
            // Deleting one event is not flagged.
            assertFalse(one.removesRedFlag)
            // Deleting two events is flagged.
            assertTrue(deletionChange(5, arrayOf(arrayOf("e", "1"), arrayOf("e", "2")))!!.removesRedFlag)
            // Kind 1 is not a deletion, so there is no summary.
            assertNull(deletionChange(1, emptyArray()))
        }
}
