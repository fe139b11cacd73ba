/*
 * Gets a response from the session's server for one CEF resource request, stores it on the
 * handler, and then resumes CEF.
 */
package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.napplet.NappletSiteServer
import com.bririria.quartz.utils.Log
import java.util.concurrent.CancellationException
import org.cef.callback.CefCallback

class ServerResourceHandlerProcessRequest(
    private val session: CefNappletSession,
    private val handler: CefNappletSession.ServerResourceHandler,
    private val callback: CefCallback,
) {
    suspend fun run() {
        // The callback is continued whether serving succeeded or not.
        try {
            // A null response leaves handler.response unchanged.
            session.server.serve(handler.method, handler.url, handler.acceptsHtml)?.let { response ->
                handler.response = CefNappletSession.BytesResourceHandler(response)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops, and other errors are only
            // logged.
            if (e is CancellationException) {
                throw e
            }
            Log.w("CefNappletSession", "Could not serve ${handler.url}", e)
        } finally {
            // Runs on success, failure and cancellation, so CEF is never left waiting.
            callback.Continue()
        }
    }
}
