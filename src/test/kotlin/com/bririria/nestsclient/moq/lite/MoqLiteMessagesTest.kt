/*
 * Checks the value ranges that MoqLite subscribe messages enforce in their constructors, and the
 * mapping of response type codes. The subscribe helper fixes the id, broadcast and track so that
 * each call changes one limit, and values out of range must throw IllegalArgumentException when
 * the message is built.
 */
package com.bririria.nestsclient.moq.lite

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class MoqLiteMessagesTest {
    private fun subscribe(
        priority: Int = 0,
        maxLatencyMillis: UInt62 = 0L,
        startGroup: UInt62? = null,
        endGroup: UInt62? = null,
    ) = MoqLiteSubscribe(1L, "room", "audio/data", priority, true, maxLatencyMillis, startGroup, endGroup)

    @Test
    fun subscribeRequestsAndAnswersKeepTheWireLimits() {
        // Priority fits one byte; latency and group numbers are never negative; unset groups pass.
        subscribe(priority = 0)
        subscribe(priority = 255, startGroup = 0L, endGroup = 7L)
        assertFailsWith<IllegalArgumentException> { subscribe(priority = 256) }
        assertFailsWith<IllegalArgumentException> { subscribe(priority = -1) }
        assertFailsWith<IllegalArgumentException> { subscribe(maxLatencyMillis = -1L) }
        assertFailsWith<IllegalArgumentException> { subscribe(startGroup = -1L) }
        assertFailsWith<IllegalArgumentException> { subscribe(endGroup = -1L) }

        MoqLiteSubscribeOk(255, false, 100L, null, null)
        assertFailsWith<IllegalArgumentException> { MoqLiteSubscribeOk(256, false, 0L, null, null) }
        // The third argument must not be negative, and neither may the fourth when it is set;
        // nulls pass.
        assertFailsWith<IllegalArgumentException> { MoqLiteSubscribeOk(0, false, -5L, null, null) }
        assertFailsWith<IllegalArgumentException> { MoqLiteSubscribeOk(0, false, 0L, -1L, null) }
    }

    @Test
    fun responseTypesAreReadFromTheirCodeAndUnknownCodesGiveNull() {
        assertEquals(MoqLiteSubscribeResponseType.Ok, MoqLiteSubscribeResponseType.fromCode(0x0L))
        assertEquals(MoqLiteSubscribeResponseType.Drop, MoqLiteSubscribeResponseType.fromCode(0x1L))
        // Codes past 0x1 give null rather than throwing, so callers must handle an unknown
        // response.
        assertNull(MoqLiteSubscribeResponseType.fromCode(0x2L))
    }
}
