/*
 * Runs one napplet or website inside an embedded JCEF browser and connects its page to the host.
 * start() settles Tor routing, builds a file source (WebxdcFiles or NappletBlobStore), wraps it in
 * a NappletSiteServer and checks that the entry document can be fetched. It then either creates a
 * StandInChromiumView or a CEF client and browser whose handlers answer the app origin from the
 * server and cancel or redirect other traffic. Page messages arrive through a per-session query
 * function and go to handle(), which routes them to the INC bus, intents or NappletRequestRouter.
 * Replies return through send(), which queues them for a single batched flush(). close() can race
 * with browser creation, so the lifecycle lock, created and pendingTeardown decide which side runs
 * the teardown, and the teardown runs on the Swing event thread.
 */
package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.HostProfile
import com.bririria.amethyst.commons.napplet.NappletBroker
import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.NappletLaunch
import com.bririria.amethyst.commons.napplet.NappletRequestRouter
import com.bririria.amethyst.commons.napplet.NappletSiteServer
import com.bririria.amethyst.commons.napplet.NappletThemeColors
import com.bririria.amethyst.commons.napplet.NappletWebContract
import com.bririria.amethyst.commons.napplet.NappletWebResources
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobCache
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobStore
import com.bririria.amethyst.commons.napplet.blobs.NappletFiles
import com.bririria.amethyst.commons.napplet.fs.NappletFilePort
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcFiles
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcRuntime
import com.bririria.amethyst.commons.util.parseJsonObjectOrNull
import com.bririria.amethyst.commons.util.withString
import com.bririria.amethyst.desktop.app.DesktopBrowser
import com.bririria.quartz.utils.Log
import com.bririria.stubs.chromium.StandInChromiumView
import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import org.cef.OS
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.CefClient
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.IntRef
import org.cef.network.CefRequest

/**
 * A napplet running in an embedded JCEF browser.
 *
 * One instance is one napplet, one CEF client and one browser. The page is
 * served from a [NappletSiteServer] under the app's own origin and talks to
 * the host through a `CefMessageRouter` query function unique to this session.
 */
class CefNappletSession(
    val launch: NappletLaunch,
    val accountPubKey: String,
    /** Whether a website's traffic goes over Tor; napplets follow the runtime's blob setting instead. */
    val useTor: Boolean,
    private val account: Account?,
    private val broker: NappletBroker,
    private val runtime: DesktopNappletRuntime,
    /** Set to render off-screen instead of into a native window. */
    val offscreen: OffscreenNappletView? = null,
    /** Where the napplet's file capability reads and writes. */
    private val filePort: NappletFilePort = DesktopNappletFilePort(),
) {
    /** Where the napplet stands. */
    sealed interface State {
        /** Fetching the napplet's files and starting the engine. */
        data object Loading : State

        /** Waiting for Tor to come up before anything is fetched. */
        data object WaitingForTor : State

        /**
         * Carries the Swing component to embed; it is null when the session renders into
         * [offscreen], as start() sets it on both creation paths.
         */
        data class Showing(
            val component: Component?,
        ) : State

        /**
         * Reached from start() or from the console handler; nothing in this class moves the
         * session out of this state again.
         */
        data class Failed(
            val reason: Failure,
        ) : State
    }

    /**
     * UNREACHABLE: no server returned the entry document. ENGINE: start() threw or the WebRTC
     * check fired. ROUTE_BLOCKED: Tor was needed but not ready within runtime.torWaitMs.
     */
    enum class Failure { UNREACHABLE, ENGINE, ROUTE_BLOCKED }

    /**
     * Filled by the CEF load handler and by setZoom; a zoomPercent of 100 means no zoom is
     * reapplied after a load.
     */
    data class Page(
        val isLoading: Boolean = false,
        val canGoBack: Boolean = false,
        val canGoForward: Boolean = false,
        val zoomPercent: Int = 100,
    )

    /**
     * Starts at Loading before start() runs, so a UI reading it early shows the loading view.
     */
    private val mutableState = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Starts null, and this class's own methods never write it; it is internal so other code in
     * the module can.
     */
    internal val mutableDownload =
        MutableStateFlow<com.bririria.amethyst.commons.napplet.NappletDownloadProgress?>(null)

    /** Progress of the napplet's file download while one is running. */
    val download: StateFlow<com.bririria.amethyst.commons.napplet.NappletDownloadProgress?> = mutableDownload.asStateFlow()

    /**
     * Only the CEF path updates it; with a StandInChromiumView the flags keep their defaults apart
     * from zoomPercent.
     */
    private val mutablePage = MutableStateFlow(Page())
    val page: StateFlow<Page> = mutablePage.asStateFlow()

    /**
     * A getter, so each read goes to runtime.routes rather than to a copy held by this session.
     */
    val routedOverTor: StateFlow<Boolean> get() = runtime.routes.routedOverTor

    val isClosed get() = closed

    /**
     * Selects the website branches throughout: a route claim in start(), a shell head without the
     * WebRTC check, "/" as the entry, web links in nested frames, and resources from the open web.
     */
    private val isWebsite = launch.profile == HostProfile.WEBSITE

    /** The origin the site server serves the app under. */
    private val appOrigin =
        com.bririria.amethyst.commons.napplet.NappletWebContract.appOrigin(
            com.bririria.amethyst.commons.napplet.NappletWebContract.appId(
                launch.identity.authorPubKey,
                launch.identity.identifier,
                accountPubKey.takeIf { launch.profile.ownsOrigin },
                launch.profile,
            ),
            launch.profile,
        )

    /** The bundle, its address and its Blossom reads. */
    internal lateinit var server: NappletSiteServer

    @Volatile
    private var files: NappletFiles? = null
    /**
     * A getter, so it is evaluated on every read; start() reads it once for the Tor decision and
     * again when it builds the HTTP client.
     */
    private val blobsUseTor get() = if (isWebsite) useTor else runtime.nappletBlobsUseTor()

    /**
     * SupervisorJob keeps one failing child (a request, a flush, the download watcher) from
     * cancelling the rest; close() cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * client, browser and router are written under [lifecycle] by start() and cleared under it by
     * close(); navigation methods and flush read browser without the lock and do nothing when it
     * is null.
     */
    private var client: CefClient? = null
    private var browser: CefBrowser? = null
    private var router: CefMessageRouter? = null

    /**
     * Read without a lock from CEF, Swing and coroutine threads; set to true only once, inside
     * [lifecycle] in close().
     */
    @Volatile
    private var closed = false

    /**
     * Whether JCEF has reported the browser as created. Only read or written
     * under [lifecycle], together with [pendingTeardown].
     */
    private var created = false

    /**
     * The teardown that close() parks when the browser exists but CEF has not yet reported it
     * created; onAfterCreated takes it and runs it.
     */
    private var pendingTeardown: (() -> Unit)? = null
    /**
     * Guards client, browser, router, created and pendingTeardown, and makes creation in start()
     * and teardown in close() exclude each other.
     */
    private val lifecycle = Any()

    /** The JS function the bridge routes through, unique to this session. */
    private val queryFunction: String = QUERY_FUNCTION_PREFIX + UUID.randomUUID().toString().replace("-", "")

    /**
     * Installs `window.__nappletBridge` on top of the query function and then
     * removes the query function from `window`.
     */
    private val bridgeScript: String =
        "<script>(function(){" +
            "var q=window.$queryFunction;try{delete window.$queryFunction;}catch(_){}" +
            "window.__nappletBridge={" +
            "onmessage:null," +
            "postMessage:function(s){q({request:String(s),persistent:false," +
            "onSuccess:function(){},onFailure:function(){}});}" +
            "};})();</script>"

    /** Payloads waiting for the page; [flush] delivers them in one batch. */
    private val outbox = java.util.concurrent.ConcurrentLinkedQueue<String>()

    /**
     * True from the moment send() schedules a flush until that flush resets it; only the send that
     * flips it from false to true launches a flush.
     */
    private val flushQueued = AtomicBoolean(false)

    /** Cancels every request a napplet makes outside its own origin. */
    private val cancelHandler =
        object : CefResourceRequestHandlerAdapter() {
            // In JCEF, returning true from onBeforeResourceLoad cancels the request.
            override fun onBeforeResourceLoad(
                browser: CefBrowser?,
                frame: CefFrame?,
                request: CefRequest?,
            ): Boolean = true
        }

    /** Answers requests for the app's own origin from [server]. */
    private val internalHandler = CefNappletSessionInternalHandler(this)

    /** The Chromium stand-in showing this session, where it replaces Chromium (stubs/). */
    @Volatile
    var standInView: StandInChromiumView? = null
        /**
         * Set only in start(), on the StandInChromiumView path; flush() prefers it over the
         * browser.
         */
        private set

    /**
     * Present only when the napplet declared FS; it is handed to NappletRequestRouter.route and
     * closed in close().
     */
    private val fsSession = if (NappletCapability.FS in launch.declared) {
        com.bririria.amethyst.commons.napplet.fs.NappletFsSession(filePort)
    } else {
        null
    }

    /**
     * Returns at once and runs the open sequence in [scope], reporting through [state]. The
     * closed, Tor and availability exits release a website's route claim before returning.
     */
    fun start() {
        scope.launch {
            try {
                val needsTor = blobsUseTor
                // The waiting view appears only when Tor is required and not yet running; the
                // checks below then wait for it.
                if (needsTor && !runtime.routes.torRunning) mutableState.value = State.WaitingForTor
                // A website claims a route with its own useTor flag whether or not Tor is used; a
                // napplet waits up to runtime.torWaitMs only when its blobs go over Tor; anything
                // else counts as ready.
                val torReady =
                    if (isWebsite) {
                        runtime.routes.claim(this@CefNappletSession, useTor, runtime.torWaitMs)
                    } else if (needsTor) {
                        runtime.routes.awaitTor(runtime.torWaitMs)
                    } else {
                        true
                    }
                // close() may have run during the wait; stop before any files or browser are
                // built.
                if (closed) {
                    if (isWebsite) runtime.routes.release(this@CefNappletSession)
                    return@launch
                }
                if (!torReady) {
                    Log.w(TAG) { "Tor is not running; not opening ${launch.identity.coordinate}" }
                    if (isWebsite) runtime.routes.release(this@CefNappletSession)
                    mutableState.value = State.Failed(Failure.ROUTE_BLOCKED)
                    return@launch
                }
                // Replaces WaitingForTor once the route is ready.
                mutableState.value = State.Loading
                // A webxdc launch is served from a webxdc bundle with the runtime script injected;
                // any other launch reads its paths from Blossom servers through the blob cache.
                val webxdc = launch.webxdc
                val blobs: NappletFiles =
                    if (webxdc != null) {
                        WebxdcFiles(
                            runtime.webxdcBundles,
                            WebxdcFiles.downloadClient(runtime.httpClient(blobsUseTor)),
                            webxdc.url,
                            webxdc.hash,
                            launch.servers,
                            WebxdcRuntime.script(webxdc.selfAddr, webxdc.selfName, webxdc.isAppSender),
                        )
                    } else {
                        // The cache partition is keyed by account, author and identifier, so the
                        // same napplet opened under two accounts uses two partitions.
                        NappletBlobStore(
                            runtime.blobCache.forSite(
                                NappletBlobCache.partitionOf(
                                    accountPubKey,
                                    launch.identity.authorPubKey,
                                    launch.identity.identifier,
                                ),
                            ),
                            runtime.httpClient(blobsUseTor),
                            launch.paths,
                            launch.servers,
                        )
                    }
                // Published before the closed check: if close() already ran, its files?.close()
                // saw null, so the blobs are closed here instead.
                files = blobs
                if (closed) blobs.close()
                val shell = NappletWebResources.shellHtml()
                val shim = NappletWebResources.shimJs().decodeToString()
                // Napplets get WEBRTC_CHECK ahead of the bridge script, so the check runs before
                // window.__nappletBridge is installed; websites get the bridge script alone.
                server =
                    NappletSiteServer(
                        blobs,
                        shell,
                        shim,
                        appOrigin,
                        launch.profile,
                        launch.declaredDomains,
                        shellHead = if (isWebsite) bridgeScript else WEBRTC_CHECK + bridgeScript,
                    )

                // The download watcher runs beside the availability check; the finally below hands
                // it to StartAvailableRunner under NonCancellable, so that step still runs when
                // close() cancels the scope mid-check.
                val watch = scope.launch { StartWatchRunner(this@CefNappletSession).run() }
                // A website's entry is the root path; a napplet's is its index.html.
                val root = if (isWebsite) "/" else "/index.html"
                // the download watcher stops whether or not the entry was found
                val available =
                    try {
                        server.isAvailable(root)
                    } finally {
                        withContext(NonCancellable) { StartAvailableRunner(watch, this@CefNappletSession).run() }
                    }
                // Nothing in the bundle answered the entry path, so no browser is created.
                if (!available) {
                    Log.w(TAG) { "No Blossom server returned ${launch.identity.coordinate}'s files" }
                    if (isWebsite) runtime.routes.release(this@CefNappletSession)
                    mutableState.value = State.Failed(Failure.UNREACHABLE)
                    return@launch
                }

                // With runtime.chromiumStandIn set, a StandInChromiumView serves pages through
                // server.serve and passes messages straight to handle(); no CEF client, browser or
                // router is created, so the navigation methods do nothing.
                if (runtime.chromiumStandIn) {
                    val view = StandInChromiumView(scope, { url, html -> server.serve("GET", url, html) }, ::handle)
                    standInView = view
                    runtime.attendance.set(this@CefNappletSession, true)
                    view.load(SHELL_URL)
                    mutableState.value = State.Showing(if (offscreen != null) null else view.component)
                    return@launch
                }
                val engine = runtime.engine
                val app = engine.app()

                // Creation happens inside [lifecycle]: close() either sees client and browser
                // already set and tears them down, or this block sees closed and returns without
                // creating anything.
                val browserNow =
                    synchronized(lifecycle) {
                        if (closed) return@launch
                        val newClient = app.createClient()
                        client = newClient
                        installHandlers(newClient)
                        // Off-screen, the browser is handed to [offscreen] before
                        // createImmediately() so frames have somewhere to go.
                        if (offscreen != null) {
                            val offCef =
                                org.cef.browser.OffscreenCefBrowser(
                                    newClient,
                                    "https://napplet.local/__shell__",
                                    null,
                                    OFFSCREEN_FRAME_RATE,
                                    offscreen,
                                )
                            offscreen.setBrowser(offCef)
                            offCef.createImmediately()
                            offCef
                        } else {
                            // JCEF's createBrowser(url, isOffscreenRendered, isTransparent): a
                            // windowed, opaque browser.
                            newClient.createBrowser("https://napplet.local/__shell__", false, false)
                        }.also {
                            // Stored and marked present while still holding the lock, so a close()
                            // that follows copies this browser.
                            browser = it
                            runtime.attendance.set(this@CefNappletSession, true)
                        }
                    }

                // Windowed sessions expose the browser's uiComponent for embedding; off-screen
                // ones expose none.
                mutableState.value = State.Showing(if (offscreen != null) null else browserNow.uiComponent)
            } catch (e: Throwable) {
                // Rethrown so a cancellation from close() is not reported as an ENGINE failure.
                if (e is CancellationException) throw e
                Log.w(TAG, "${launch.identity.coordinate} did not open", e)
                mutableState.value = State.Failed(Failure.ENGINE)
            }
        }
    }

    /**
     * Wires every CEF handler this session needs onto a fresh client; start() calls it before the
     * browser is created, so the first navigation already passes through these handlers.
     */
    private fun installHandlers(client: CefClient) {
        // the query name is one this session invented: a page calling
        // `window.cefQuery` reaches nothing
        val config =
            org.cef.browser.CefMessageRouter.CefMessageRouterConfig(
                queryFunction,
                "${queryFunction}Cancel",
            )
        // The router is kept in [router] so close() can remove it from the client and dispose it.
        val router = org.cef.browser.CefMessageRouter.create(config)
        // The trailing true adds this handler first in the router's handler list.
        router.addHandler(
            object : org.cef.handler.CefMessageRouterHandlerAdapter() {
                override fun onQuery(
                    browser: CefBrowser,
                    frame: CefFrame,
                    queryId: Long,
                    request: String,
                    persistent: Boolean,
                    callback: org.cef.callback.CefQueryCallback,
                ): Boolean {
                    // only the shell document may use the bridge
                    if (frame.isMain && frame.url == "https://napplet.local/__shell__") {
                        // answered at once; replies reach the page through the bridge's onmessage
                        callback.success("")
                        // The query is already answered, so handle() runs on the thread that
                        // delivered it; the general route is then launched into [scope].
                        handle(request)
                        return true
                    }
                    // The logged URL is cut to 64 characters; the page gets a 403 failure.
                    Log.w(TAG) { "Refused a bridge call from ${frame.url.take(64)} (not the shell)" }
                    callback.failure(403, "Not the napplet shell")
                    return true
                }
            },
            true,
        )
        client.addMessageRouter(router)
        this.router = router

        // Decides which navigations proceed and which handler serves each resource.
        client.addRequestHandler(
            object : org.cef.handler.CefRequestHandlerAdapter() {
                // Returning false lets a navigation proceed; returning true cancels it.
                override fun onBeforeBrowse(
                    browser: CefBrowser,
                    frame: CefFrame,
                    request: org.cef.network.CefRequest,
                    userGesture: Boolean,
                    isRedirect: Boolean,
                ): Boolean {
                    // the app's own origin and local documents load as usual
                    if (isInternal(request.url) || isLocal(request.url)) return false
                    // A frame whose parent is not the main frame sits inside a subframe; on a
                    // website such a frame (an iframe inside the app frame) may follow http and
                    // https links in place.
                    if (isWebsite && !frame.isMain) {
                        val parent = frame.parent
                        if (parent != null &&
                            !parent.isMain &&
                            isWebLink(request.url)
                        ) {
                            // a website's nested frame follows web links in place
                            return false
                        }
                    }
                    // Everything else is cancelled; with opensLinks set and a user gesture, a web
                    // link goes to the desktop browser instead. A script redirect without a
                    // gesture is simply cancelled.
                    if (launch.profile.opensLinks && userGesture) {
                        // a clicked web link goes to the user's browser
                        if (isWebLink(request.url)) DesktopBrowser.open(request.url)
                        return true
                    }
                    return true
                }

                // For example, an https URL on an internal host gets [internalHandler], an
                // external https URL gets [cancelHandler] in a napplet and default loading on a
                // website, and data: or blob: URLs load normally.
                override fun getResourceRequestHandler(
                    browser: CefBrowser,
                    frame: CefFrame,
                    request: org.cef.network.CefRequest,
                    isNavigation: Boolean,
                    isDownload: Boolean,
                    requestInitiator: String?,
                    disableDefaultHandling: org.cef.misc.BoolRef,
                ): org.cef.handler.CefResourceRequestHandler? =
                    when {
                        isLocal(request.url) -> null
                        isInternal(request.url) -> internalHandler
                        // a website's pages load their resources from the open web
                        isWebsite -> null
                        else -> cancelHandler
                    }
            },
        )

        // Handles creation, which may release a parked teardown, and popups.
        client.addLifeSpanHandler(
            object : org.cef.handler.CefLifeSpanHandlerAdapter() {
                // Marks creation and takes any parked teardown under one lock, then runs it on the
                // Swing event thread.
                override fun onAfterCreated(browser: CefBrowser) {
                    val teardown =
                        synchronized(lifecycle) {
                            created = true
                            pendingTeardown.also { pendingTeardown = null }
                        }
                    teardown?.let { SwingUtilities.invokeLater(it) }
                }

                // Every popup is cancelled; with opensLinks set, a web target opens in the desktop
                // browser, whether or not the user clicked.
                override fun onBeforePopup(
                    browser: CefBrowser,
                    frame: CefFrame,
                    targetUrl: String,
                    targetFrameName: String?,
                ): Boolean {
                    if (launch.profile.opensLinks && isWebLink(targetUrl)) DesktopBrowser.open(targetUrl)
                    return true
                }
            },
        )

        // Keeps [page] in step with the browser and logs failed loads.
        client.addLoadHandler(
            object : org.cef.handler.CefLoadHandlerAdapter() {
                override fun onLoadingStateChange(
                    browser: CefBrowser,
                    isLoading: Boolean,
                    canGoBack: Boolean,
                    canGoForward: Boolean,
                ) {
                    // update applies the change atomically, so zoomPercent written by setZoom on
                    // another thread is kept.
                    mutablePage.update { it.copy(isLoading = isLoading, canGoBack = canGoBack, canGoForward = canGoForward) }
                    // reapply a non-default zoom once a load finishes
                    if (!isLoading && mutablePage.value.zoomPercent != 100) {
                        applyZoom()
                    }
                }

                override fun onLoadError(
                    browser: CefBrowser,
                    frame: CefFrame,
                    errorCode: org.cef.handler.CefLoadHandler.ErrorCode,
                    errorText: String?,
                    failedUrl: String,
                ) {
                    // Aborted loads are not logged; any other error is logged with the failed URL
                    // cut to 120 characters.
                    if (errorCode != org.cef.handler.CefLoadHandler.ErrorCode.ERR_ABORTED) {
                        Log.w(TAG) {
                            "${launch.identity.coordinate}: $errorCode loading ${failedUrl.take(120)} ($errorText)"
                        }
                    }
                }
            },
        )

        // Console output is logged, and the WebRTC check's marker is detected here.
        client.addDisplayHandler(
            object : org.cef.handler.CefDisplayHandlerAdapter() {
                override fun onConsoleMessage(
                    browser: CefBrowser,
                    level: org.cef.CefSettings.LogSeverity,
                    message: String,
                    source: String,
                    line: Int,
                ): Boolean {
                    Log.d(TAG) {
                        "${launch.identity.coordinate} console [$level] $message ($source:$line)"
                    }
                    // Any console line containing the marker fails the session; the browser is
                    // left as it is until close() runs.
                    if (message.contains(WEBRTC_PRESENT)) {
                        Log.w(TAG) { "The napplet guard did not load; not starting ${launch.identity.coordinate}" }
                        mutableState.value = State.Failed(Failure.ENGINE)
                    }
                    // false lets CEF go on with its own console output.
                    return false
                }
            },
        )
    }

    /**
     * Answers a request for the app's own origin from [server], on an IO
     * thread.
     */
    inner class ServerResourceHandler(
        val method: String,
        val url: String,
        val acceptsHtml: Boolean,
    ) : org.cef.handler.CefResourceHandlerAdapter() {
        /** Not found until the server answers. */
        var response: BytesResourceHandler = BytesResourceHandler(NappletSiteServer.notFound())

        /**
         * Returns true at once, so CEF waits for the callback; the server work runs on
         * Dispatchers.IO in [scope], so close() cancelling the scope also stops it. If [response]
         * is never replaced, CEF gets the not-found answer.
         */
        override fun processRequest(
            request: org.cef.network.CefRequest,
            callback: org.cef.callback.CefCallback,
        ): Boolean {
            scope.launch(Dispatchers.IO) { ServerResourceHandlerProcessRequest(this@CefNappletSession, this@ServerResourceHandler, callback).run() }
            return true
        }

        /**
         * Delegates to whatever [response] holds when CEF asks, so the answer the runner produced
         * is the one sent.
         */
        override fun getResponseHeaders(
            response: org.cef.network.CefResponse,
            responseLength: IntRef,
            redirectUrl: org.cef.misc.StringRef,
        ) = this.response.getResponseHeaders(response, responseLength, redirectUrl)

        override fun readResponse(
            dataOut: ByteArray,
            bytesToRead: Int,
            bytesRead: IntRef,
            callback: org.cef.callback.CefCallback,
        ): Boolean = response.readResponse(dataOut, bytesToRead, bytesRead, callback)

        /**
         * Forwards to the current response, which closes its open body.
         */
        override fun cancel() = response.cancel()
    }

    /**
     * Routes a bridge message from the page: INC and intent messages first,
     * everything else through [NappletRequestRouter] in order of arrival.
     */
    private fun handle(payload: String) {
        // Messages that arrive after close() are ignored.
        if (closed) return

        // INC messages are handled synchronously on the calling thread. The id is read leniently:
        // an unparsable payload gives null, and withId then leaves the reply unchanged.
        NappletRequestRouter.routeInc(launch.declared, payload)?.let { outcome ->
            val id = runCatching { NappletProtocolJson.readId(payload) }.getOrNull()
            when (outcome) {
                is NappletRequestRouter.Outcome.Inc -> {
                    // The bus may return an immediate reply, which is stamped with the request's
                    // id; later messages go out through SessionSendFunction1.
                    runtime.incBus.handle(this, accountPubKey, SessionSendFunction1(this), outcome.request)?.let { send(it.withId(id)) }
                }

                is NappletRequestRouter.Outcome.Reply -> {
                    send(outcome.payload.withId(id))
                }

                else -> {}
            }
            // close() can run while incBus.handle executes, so a session closed mid-call is
            // removed from the bus again afterwards.
            if (closed) runtime.incBus.remove(this)
            return
        }

        NappletRequestRouter.routeIntent(launch.declared, payload)?.let { outcome ->
            val id = runCatching { NappletProtocolJson.readId(payload) }.getOrNull()
            when (outcome) {
                is NappletRequestRouter.Outcome.Intent -> {
                    val intents = runtime.intents
                    // Without an intent service, only a request with an id gets a failure reply;
                    // its type falls back to intent.invoke when the payload names none.
                    if (intents == null) {
                        if (id != null) {
                            val type = NappletProtocolJson.readType(payload) ?: "intent.invoke"
                            send(NappletProtocolJson.encodeIntentFailure(type, "intent unavailable").withId(id))
                        }
                    } else {
                        // Intent handling may wait, so it runs in [scope] and replies through
                        // send().
                        scope.launch { IntentHandleRunner(intents, this@CefNappletSession, outcome, id).run() }
                    }
                }

                is NappletRequestRouter.Outcome.Reply -> {
                    send(outcome.payload.withId(id))
                }

                else -> {}
            }
            return
        }

        // stamped before launching, so subscription opens and closes keep their order
        val arrivedAt = runtime.liveSubscriptions.arrival()
        // Routing runs concurrently, so two messages can finish out of order; arrivedAt keeps
        // their original order for liveSubscriptions.
        scope.launch {
            val id = runCatching { NappletProtocolJson.readId(payload) }.getOrNull()

            // fsSession is null unless FS was declared.
            when (val outcome = NappletRequestRouter.route(broker, launch.identity, launch.declared, payload, fsSession)) {
                is NappletRequestRouter.Outcome.Reply -> {
                    send(outcome.payload.withId(id))
                }

                is NappletRequestRouter.Outcome.Push -> {
                    // Push payloads go out as they are, with no id stamped on them.
                    outcome.payloads.forEach(::send)
                }

                is NappletRequestRouter.Outcome.OpenSubscription -> {
                    // Events for this subscription reach the page later through
                    // SessionSendFunction3, not through this coroutine.
                    runtime.liveSubscriptions.open(
                        this@CefNappletSession,
                        outcome.subId,
                        outcome.filters,
                        account,
                        arrivedAt,
                        outcome.relays,
                        outcome.outbox,
                        outcome.mayDecrypt,
                        SessionSendFunction3(this@CefNappletSession),
                    )
                }

                is NappletRequestRouter.Outcome.CloseSubscription -> {
                    runtime.liveSubscriptions.close(this@CefNappletSession, outcome.subId, arrivedAt)
                }

                else -> {}
            }
        }
    }

    /** Pushes a `theme.changed` event to a napplet that declared the theme capability. */
    fun pushTheme(colors: NappletThemeColors) {
        // Sent without an id, as an unsolicited event; napplets that did not declare THEME get
        // nothing.
        if (launch.declared.contains(NappletCapability.THEME)) {
            send(NappletProtocolJson.encodeThemeChanged(colors.background, colors.text, colors.primary))
        }
    }

    /** Reloads the page. A no-op if the engine never created a browser. */
    fun reload() {
        // browser is null before creation, after close() and on the StandInChromiumView path.
        browser?.reload()
    }

    /** Stops the page loading. */
    fun stop() {
        browser?.stopLoad()
    }

    /**
     * Uses CEF's own history, which the load handler reports through canGoBack.
     */
    fun goBack() {
        browser?.goBack()
    }

    /**
     * Uses CEF's own history, which the load handler reports through canGoForward.
     */
    fun goForward() {
        browser?.goForward()
    }

    /** Searches the page's text. Empty text clears the search instead. */
    fun find(
        text: String,
        forward: Boolean = true,
        findNext: Boolean = false,
    ) {
        val browser = browser ?: return
        // The search is case-insensitive (matchCase false); findNext continues from the previous
        // match.
        if (text.isEmpty()) browser.stopFinding(true) else browser.find(text, forward, false, findNext)
    }

    /**
     * true also clears the match highlighting.
     */
    fun stopFinding() {
        browser?.stopFinding(true)
    }

    /** Zooms the app frame with the CSS zoom property, clamped to [MIN_ZOOM]..[MAX_ZOOM]. */
    fun setZoom(percent: Int) {
        // For example, 20 becomes 50 and 400 becomes 300.
        val clamped = percent.coerceIn(MIN_ZOOM, MAX_ZOOM)
        mutablePage.update { it.copy(zoomPercent = clamped) }
        applyZoom()
    }

    private fun applyZoom() {
        // For example, 150 percent gives a factor of 1.5, written as the CSS zoom value.
        val factor = mutablePage.value.zoomPercent / 100.0
        // The script sets zoom on the shell's element with id app and then reads
        // getBoundingClientRect, which forces a layout pass.
        browser?.executeJavaScript("var f=document.getElementById('app');f.style.zoom='$factor';f.getBoundingClientRect();", "https://napplet.local/__shell__", 0)
    }

    /**
     * Lets other code in the module stamp replies the same way handle() does.
     */
    internal fun withId(
        reply: String,
        id: String?,
    ) = reply.withId(id)

    /** Stamps the id of the request this reply answers onto its payload. */
    private fun String.withId(id: String?): String {
        // Replies to requests without an id, or pushes, pass through unchanged.
        if (id == null) {
            return this
        }
        // A non-object payload is returned as is; for example, {"type":"x"} with id 7 becomes
        // {"type":"x","id":"7"} through withString.
        val envelope = parseJsonObjectOrNull(this) ?: return this

        return envelope.withString("id", id).toString()
    }

    /**
     * Queues a payload for the napplet's `onmessage`; one scheduled [flush]
     * delivers everything queued by then.
     */
    internal fun send(payload: String) {
        // After close() payloads are dropped rather than queued.
        if (closed) return
        outbox.add(payload)
        // For example, three sends before the flush runs cause one launch, and that flush delivers
        // all three.
        if (flushQueued.compareAndSet(false, true)) scope.launch { flush() }
    }

    /** Delivers the queued payloads to the page in a single script. */
    private fun flush() {
        // reset BEFORE draining: an item enqueued while this flush executes must
        // schedule the next one, not ride on a check this drain has passed
        flushQueued.set(false)
        // A send made after the reset can launch a second flush while this one drains; the lock
        // keeps the two drains from interleaving.
        synchronized(outbox) {
            val batch = StringBuilder()
            val payloads = ArrayList<String>()
            while (true) {
                val payload = outbox.poll()?.also(payloads::add) ?: break
                if (batch.isNotEmpty()) batch.append(',')
                // JsonPrimitive quotes and escapes the payload, so {"a":1} becomes the literal
                // "{\"a\":1}" inside the array.
                batch.append(JsonPrimitive(payload).toString())
            }
            // Empty when an earlier flush already drained everything.
            if (batch.isEmpty()) return
            // A StandInChromiumView takes the raw payload list instead of a script.
            standInView?.let { return it.deliver(payloads) }
            // JSON string literals are valid JS string literals
            browser?.executeJavaScript(
                "(function(m){var b=window.__nappletBridge;for(var i=0;i<m.length;i++)b.onmessage&&b.onmessage({data:m[i]});})([$batch]);",
                "https://napplet.local/__shell__",
                0,
            )
        }
    }

    /** Tears the napplet down. Only the first call does anything. */
    fun close() {
        // References are copied and cleared under the lock, so later calls and start() see null,
        // and [made] records whether CEF had reported creation at that moment.
        val clientRef: CefClient?
        val browserRef: CefBrowser?
        val routerRef: CefMessageRouter?
        val made: Boolean
        synchronized(lifecycle) {
            if (closed) return
            closed = true
            clientRef = client
            browserRef = browser
            routerRef = router
            client = null
            browser = null
            router = null
            made = created
        }
        // Detaches the off-screen view before the browser goes.
        offscreen?.setBrowser(null)
        // files is null if start() never got as far as building it.
        files?.close()
        fsSession?.close()
        // Subscriptions, bus, intent, attendance and route registrations are dropped before the
        // scope is cancelled.
        runtime.liveSubscriptions.closeAllFor(this)
        runtime.incBus.remove(this)
        runtime.intents?.remove(this)
        runtime.attendance.forget(this)
        if (isWebsite) runtime.routes.release(this)
        // Stops the start coroutine, pending flushes and request handling in progress.
        scope.cancel()
        // Runs after this session's files are closed.
        runtime.trimBlobCache()
        // Allows and forces the close, removes the router before disposing it, then disposes the
        // client; any error is logged rather than thrown.
        val closeBrowser: () -> Unit = {
            Log.d(TAG) { "Closing the browser of ${launch.identity.coordinate}" }
            try {
                browserRef?.setCloseAllowed()
                browserRef?.close(true)
                if (clientRef != null && routerRef != null) clientRef.removeMessageRouter(routerRef)
                routerRef?.dispose()
                clientRef?.dispose()
            } catch (e: Throwable) {
                Log.w(TAG, "Browser did not close cleanly", e)
            }
        }
        // Removes the app frame through the shell first, then closes the browser at once or after
        // its component leaves the display.
        val teardown: () -> Unit = {
            // drop the app's frame from the shell before the browser goes
            try {
                browserRef?.executeJavaScript(
                    DROP_APP_FRAME,
                    "https://napplet.local/__shell__",
                    0,
                )
            } catch (e: Throwable) {
                Log.w(TAG, "Could not drop the app's frame", e)
            }
            val component = browserRef?.uiComponent
            if (component != null && component.isDisplayable) {
                // A displayed component is removed by the UI first; the close waits for that or
                // for DETACH_WAIT_MS.
                closeOnceDetached(component, closeBrowser)
            } else {
                closeBrowser()
            }
        }
        // a browser CEF has not finished creating is closed from onAfterCreated instead
        if (browserRef == null || made) {
            // No browser to wait for, or CEF already reported it created: tear down now on the
            // Swing event thread.
            if (SwingUtilities.isEventDispatchThread()) teardown() else SwingUtilities.invokeLater(teardown)
        } else {
            // the creation callback and this branch meet under one lock: never
            // both run the teardown, and never neither
            val now =
                synchronized(lifecycle) {
                    // created may have turned true between the first locked block and this one, in
                    // which case onAfterCreated found no teardown and this branch runs it.
                    if (created) {
                        true
                    } else {
                        pendingTeardown = teardown
                        false
                    }
                }
            if (now) if (SwingUtilities.isEventDispatchThread()) teardown() else SwingUtilities.invokeLater(teardown)
        }
    }

    /**
     * Closes the browser once [component] stops being displayable, or after
     * [DETACH_WAIT_MS], whichever comes first. The close runs only once.
     */
    private fun closeOnceDetached(
        component: Component,
        closeBrowser: () -> Unit,
    ) {
        // The hierarchy listener and the timer can both fire; done lets only the first one trigger
        // the close.
        val done = AtomicBoolean(false)
        val closeOnce = {
            if (done.compareAndSet(false, true)) {
                // The close always goes through invokeLater, so it runs on the Swing event thread
                // after the current event.
                SwingUtilities.invokeLater {
                    // on macOS the close waits for work already queued on the main thread
                    if (OS.isMacintosh()) {
                        MacMainThread.afterQueuedWork(closeBrowser)
                    } else {
                        closeBrowser()
                    }
                }
            }
        }
        component.addHierarchyListener(
            object : HierarchyListener {
                override fun hierarchyChanged(event: HierarchyEvent) {
                    // Reacts only to displayability changes that leave the component not
                    // displayable.
                    if ((event.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong()) != 0L && !component.isDisplayable) {
                        closeOnce()
                    }
                }
            },
        )
        // A one-shot fallback: after 2000 ms the browser closes even if the component never leaves
        // the display.
        Timer(DETACH_WAIT_MS, { closeOnce() }).apply {
            isRepeats = false
            start()
        }
    }

    /** Streams a served response to the engine. */
    class BytesResourceHandler(
        private val served: NappletSiteServer.Response,
    ) : org.cef.handler.CefResourceHandlerAdapter() {
        /**
         * Opened lazily on the first read and closed once the body is spent or cancelled.
         */
        private var body: InputStream? = null

        override fun processRequest(
            request: org.cef.network.CefRequest,
            callback: org.cef.callback.CefCallback,
        ): Boolean {
            // The response is already in hand, so headers can be read at once.
            callback.Continue()
            return true
        }

        override fun getResponseHeaders(
            response: org.cef.network.CefResponse,
            responseLength: IntRef,
            redirectUrl: org.cef.misc.StringRef,
        ) {
            response.status = served.status
            response.statusText = served.reason
            response.mimeType = served.mime
            response.setHeaderByName("Content-Type", served.contentType, true)
            served.headers.forEach { (name, value) -> response.setHeaderByName(name, value, true) }
            // served.length is narrowed to Int for CEF's IntRef.
            responseLength.set(served.length.toInt())
        }

        override fun readResponse(
            dataOut: ByteArray,
            bytesToRead: Int,
            bytesRead: IntRef,
            callback: org.cef.callback.CefCallback,
        ): Boolean {
            // If opening the body throws, input is null and the read below ends the response.
            val input = body ?: runCatching { served.open() }.getOrNull().also { body = it }
            val read = if (input != null) runCatching { input.read(dataOut, 0, bytesToRead) }.getOrDefault(-1) else -1
            // Both end of stream (-1) and a zero-byte read end the response: the body is closed
            // and false tells CEF no more data follows.
            if (read <= 0) {
                // the body is closed as soon as it is spent
                cancel()
                bytesRead.set(0)
                return false
            }
            bytesRead.set(read)
            return true
        }

        /**
         * Safe to call repeatedly; a close error is swallowed and body is cleared.
         */
        override fun cancel() {
            runCatching { body?.close() }
            body = null
        }
    }

    companion object {
        private const val TAG = "CefNappletSession"

        /** Removes the app's frame from the shell. */
        private const val DROP_APP_FRAME = "var f=document.getElementById('app');if(f)f.remove();"

        /** How long a close waits for the component to leave the display. */
        private const val DETACH_WAIT_MS = 2000

        /**
         * The shell document's URL; the bridge accepts queries only from the main frame at this
         * URL.
         */
        private const val SHELL_URL = "https://napplet.local/__shell__"

        /**
         * Followed by a UUID with its dashes removed, 32 hex digits, so each session's query name
         * differs.
         */
        private const val QUERY_FUNCTION_PREFIX = "__amethystNappletQuery_"

        /** What the guard logs when the page still has WebRTC. */
        private const val WEBRTC_PRESENT = "napplet-guard: WebRTC is present"

        /**
         * If either RTCPeerConnection constructor exists, the page is stopped, the marker is
         * logged for onConsoleMessage, and the throw halts the rest of the script.
         */
        private const val WEBRTC_CHECK =
            "<script>" +
                "if(typeof RTCPeerConnection!=='undefined'||typeof webkitRTCPeerConnection!=='undefined'){" +
                "window.stop();console.error('$WEBRTC_PRESENT');" +
                "throw new Error('$WEBRTC_PRESENT');}" +
                "</script>"

        /** Frames per second the off-screen browser renders at. */
        private const val OFFSCREEN_FRAME_RATE = 30

        /**
         * Lower bound for setZoom, in percent.
         */
        const val MIN_ZOOM = 50

        /**
         * Upper bound for setZoom, in percent.
         */
        const val MAX_ZOOM = 300

        /**
         * Whether an https URL addresses a host the napplet contract serves
         * itself. A URL with user info never does.
         */
        fun isInternal(url: String): Boolean {
            // Only https URLs can be internal; http, data: and about: URLs all return false here.
            if (!url.startsWith("https://")) return false
            val authority =
                url
                    .substring("https://".length)
                    .substringBefore('/')
                    .substringBefore('?')
                    .substringBefore('#')
            if ('@' in authority) return false // userinfo never grants an origin
            // The port is dropped and the host lowercased before NappletWebContract decides.
            val host = authority.substringBefore(':').lowercase()
            return NappletWebContract.isInternalHost(host)
        }

        /**
         * Only http and https count as web links; other schemes are never opened in the desktop
         * browser.
         */
        private fun isWebLink(url: String) = url.startsWith("https://") || url.startsWith("http://")

        /**
         * Documents built inside the page (srcdoc, blank, data: and blob: URLs) count as local and
         * load through CEF's default handling.
         */
        private fun isLocal(url: String) =
            url == "about:srcdoc" ||
                url == "about:blank" ||
                url.startsWith("data:") ||
                url.startsWith("blob:")
    }
}
