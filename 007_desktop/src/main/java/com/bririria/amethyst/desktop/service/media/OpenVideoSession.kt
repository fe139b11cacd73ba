/*
 * Opens a media session's player page in a windowless Chromium browser, or hands the session to
 * its own opener when StandInChromium is chosen. The browser is built under the session's
 * lifecycle lock, so a session closed in the meantime never gets one. If Chromium fails to start,
 * the failure is logged and the session stays without a browser.
 */
package com.bririria.amethyst.desktop.service.media

import com.bririria.amethyst.desktop.napplet.DesktopCefEngine
import com.bririria.quartz.utils.Log
import com.bririria.stubs.chromium.StandInChromium
import org.cef.browser.OffscreenCefBrowser

/** Opens [session]'s player page in a windowless browser of this engine, painting into the session's view. */
suspend fun DesktopCefEngine.openVideoSession(session: ChromiumMediaSession) {
    if (StandInChromium.chosen()) return session.openInStandIn()
    val app = runCatching { app() }.getOrElse { Log.w("ChromiumMediaSession", "Chromium did not start for ${session.url}", it); return }
    synchronized(session.lifecycle) {
        if (session.closed) return
        val client = app.createClient()
        session.installHandlers(client)
        val browser = OffscreenCefBrowser(client, ChromiumMediaSession.PAGE_URL, null, VIDEO_FRAME_RATE, session.view)
        session.client = client
        session.browser = browser
        session.view.setBrowser(browser)
        // Runs last, once the session and its view both hold the client and the browser.
        browser.createImmediately()
    }
}

private const val VIDEO_FRAME_RATE = 30
