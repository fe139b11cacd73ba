package com.bririria.amethyst.desktop.napplet

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.napplet.NappletSiteServer
import com.bririria.quartz.utils.Log
import com.bririria.stubs.chromium.StandInChromiumView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.cef.browser.CefBrowser
import org.cef.browser.OffscreenCefBrowser
import java.awt.Component
import javax.swing.SwingUtilities

/**
 * A plain web page (http or https) in a window of its own, for the browser: Chromium loads it
 * through the engine's SOCKS route (the stand-in fetches it and shows its text). [bar] is drawn
 * above the page (the browser's pill).
 */
class WebPageWindow(
    val url: String,
    private val runtime: DesktopNappletRuntime,
    val bar: (@Composable () -> Unit)?,
) {
    /**
     * All work of this window runs here, and close cancels it; SupervisorJob keeps one failed
     * child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutableState = MutableStateFlow<CefNappletSession.State>(CefNappletSession.State.Loading)
    val state: StateFlow<CefNappletSession.State> = mutableState.asStateFlow()
    private val mutableAddress = MutableStateFlow(url)

    /** The address of the page the window shows now: [url], then wherever the page navigates. */
    val address: StateFlow<String> = mutableAddress.asStateFlow()

    /**
     * Written by the start coroutine on a Default thread and read by reload and close on other
     * threads.
     */
    @Volatile
    private var browser: CefBrowser? = null

    /** Where the page renders on Linux with real Chromium, whose own windows get no X input there. */
    val offscreen: OffscreenNappletView? = if (runtime.chromiumStandIn || !org.cef.OS.isLinux()) null else OffscreenNappletView()

    /** The stand-in showing the page, where it replaces Chromium. */
    var standInView: StandInChromiumView? = null
        private set

    fun start() {
        scope.launch {
            try {
                val component: Component? =
                    if (runtime.chromiumStandIn) {
                        val view = StandInChromiumView(scope, { address, _ -> fetch(address) }, {})
                        standInView = view
                        view.load(url)
                        view.component
                    } else {
                        val client = runtime.engine.app().createClient()
                        client.addDisplayHandler(
                            object : org.cef.handler.CefDisplayHandlerAdapter() {
                                override fun onAddressChange(
                                    browser: CefBrowser?,
                                    frame: org.cef.browser.CefFrame?,
                                    url: String?,
                                ) {
                                    // Only the main frame counts, and a null frame is treated as
                                    // the main one, so navigations inside subframes leave address
                                    // unchanged.
                                    if (url != null && frame?.isMain != false) mutableAddress.value = url
                                }
                            },
                        )
                        val view = offscreen
                        if (view == null) {
                            // A windowed browser hands back its own AWT component, which is
                            // embedded as it is.
                            client.createBrowser(url, false, false).also { browser = it }.uiComponent
                        } else {
                            // The offscreen browser paints into the view, so no component is
                            // returned: the window shows the offscreen view instead.
                            OffscreenCefBrowser(client, url, null, FRAME_RATE, view).also {
                                browser = it
                                view.setBrowser(it)
                                it.createImmediately()
                            }
                            null
                        }
                    }
                // Showing may carry null, which is the offscreen case.
                mutableState.value = CefNappletSession.State.Showing(component)
            } catch (e: Throwable) {
                // Cancellation comes from close and is rethrown, so closing a window that is still
                // opening is not reported as Failed.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.w("WebPageWindow", "$url did not open", e)
                mutableState.value = CefNappletSession.State.Failed(CefNappletSession.Failure.ENGINE)
            }
        }
    }

    private suspend fun fetch(address: String): NappletSiteServer.Response? =
        withContext(Dispatchers.IO) {
            runCatching {
                // Any failure, such as a malformed address or a network error, becomes null
                // through runCatching; use closes the response after the body has been read in
                // full.
                runtime.httpClient(false).newCall(Request.Builder().url(address).build()).execute().use { response ->
                    val (mime, charset) = NappletSiteServer.splitContentType(response.header("Content-Type") ?: "text/html")
                    NappletSiteServer.Response(response.code, response.message, mime, charset, emptyMap(), response.body.bytes())
                }
            }.getOrNull()
        }

    fun reload() = browser?.reload() ?: standInView?.load(url)

    fun close() {
        scope.cancel()
        val closing = browser ?: return
        // Cleared before teardown so that reload no longer reaches the closing browser.
        browser = null
        offscreen?.setBrowser(null)
        // Teardown runs on the Swing thread in this order: allow the close, force it, then dispose
        // the client.
        SwingUtilities.invokeLater {
            closing.setCloseAllowed()
            closing.close(true)
            closing.client?.dispose()
        }
    }

    private companion object {
        /**
         * Passed as the offscreen browser's frame rate.
         */
        const val FRAME_RATE = 30
    }
}
