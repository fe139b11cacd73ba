/*
 * Adapts a session into a String-to-Unit function that forwards messages to send.
 */
package com.bririria.amethyst.desktop.napplet

class SessionSendFunction1 (private val session: CefNappletSession) : Function1<String, Unit>{
    override fun invoke(message: String) = session.send(message)
}
