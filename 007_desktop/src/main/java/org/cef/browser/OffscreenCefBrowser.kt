package org.cef.browser

import com.bririria.amethyst.desktop.napplet.OffscreenNappletView
import org.cef.CefClient

/**
 * A windowless browser of [client] at [url] rendering at [frameRate] frames per second into
 * [view]. It lives in JCEF's package to reach the off-screen browser's paint listener.
 */
fun OffscreenCefBrowser(
    client: CefClient,
    url: String,
    context: CefRequestContext?,
    frameRate: Int,
    view: OffscreenNappletView,
): CefBrowser =
    client.createBrowser(url, true, false, context).also { browser ->
        browser.setWindowlessFrameRate(frameRate)
        (browser as? CefBrowserOsr)?.addOnPaintListener { view.onFrame(it) }
    }
