/*
 * Blocks every resource load for the browser context it is attached to.
 */
package com.bririria.amethyst.desktop.napplet

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.network.CefRequest

/**
 * Cancels every resource load it is asked about.
 */
class CefNappletSessionCancelHandler : CefResourceRequestHandlerAdapter() {
    /**
     * Returning true from this CEF hook cancels the request before it is sent.
     */
    override fun onBeforeResourceLoad(
        browser: CefBrowser,
        frame: CefFrame,
        request: CefRequest,
    ): Boolean = true
}
