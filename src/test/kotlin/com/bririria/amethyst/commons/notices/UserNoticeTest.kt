/*
 * Checks that report turns a notice into a title and a message through UserNoticeResolver and
 * hands both to the show callback. It covers a signer exception, a plain exception whose message
 * passes through, and a notice with a null cause, whose message is empty.
 */
package com.bririria.amethyst.commons.notices

import com.bririria.quartz.nip01Core.signers.SignerExceptions
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class UserNoticeTest {
    @Test
    fun aFailedActionIsReportedWithItsTitleAndMessage() {
        val shown = ArrayList<Pair<String, String>>()
        val show: (String, String) -> Unit = { title, message -> shown += title to message }
        // report suspends, so the calls run inside runBlocking.
        runBlocking {
            show.report(UserNoticeResolver(), ActionFailed(SignerExceptions.ReadOnlyException()))
            show.report(UserNoticeResolver(), ActionFailed(IllegalStateException("no relay answered")))
            // With a null cause, the message is empty.
            show.report(UserNoticeResolver(), MarmotNotice.ResetFailed(null))
        }
        assertEquals(
            listOf(
                "The signer did not sign" to "This login can't sign: it has no private key",
                "The action failed" to "no relay answered",
                "The reset of encrypted groups failed" to "",
            ),
            shown,
        )
    }
}
