/*
 * Runs one intent request through the dispatcher for a session and sends any reply back through
 * the session.
 */
package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.napplet.NappletIntentDispatcher
import com.bririria.amethyst.commons.napplet.NappletRequestRouter

/**
 * Handles an intent request and sends any reply back tagged with the
 * request id.
 */
class IntentHandleRunner(
    private val intents: NappletIntentDispatcher<CefNappletSession>,
    private val session: CefNappletSession,
    private val outcome: NappletRequestRouter.Outcome,
    private val id: String?,
) {
    suspend fun run() {
        // The cast throws unless outcome is an Intent outcome.
        val reply = intents.handle(session, session.launch.identity, SessionSendFunction2(session), (outcome as NappletRequestRouter.Outcome.Intent).request)
        if (reply != null) {
            // Only non-null replies are sent, after being tagged with the request id.
            session.send(session.withId(reply, id))
        }
    }
}
