package com.bririria.amethyst.desktop.napplet

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.network.CefRequest

/**
 * Serves every request of this context through the session's server.
 */
class CefNappletSessionInternalHandler(
    private val session: CefNappletSession,
) : CefResourceRequestHandlerAdapter() {
    /**
     * This never returns null, so every request in this context goes through the session's server.
     */
    override fun getResourceHandler(
        browser: CefBrowser,
        frame: CefFrame,
        request: CefRequest,
    ): CefResourceHandler {
        // Frame documents always expect HTML; other requests only when
        // their Accept header asks for it.
        val acceptsHtml = request.resourceType == CefRequest.ResourceType.RT_MAIN_FRAME ||
            request.resourceType == CefRequest.ResourceType.RT_SUB_FRAME ||
            request.getHeaderByName("Accept")?.contains("text/html", ignoreCase = true) == true
        // The handler keeps the method, URL and HTML flag that are later passed to the session's
        // server.
        return session.ServerResourceHandler(request.method, request.url, acceptsHtml)
    }
}
