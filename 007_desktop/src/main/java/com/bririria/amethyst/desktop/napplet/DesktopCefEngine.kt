/*
 * Starts one embedded Chromium runtime on first demand and publishes its progress as a StateFlow.
 * app() serializes callers with a mutex and returns the cached CefApp once Ready; otherwise it
 * runs start() on the IO dispatcher. start() installs the binaries, writes a content-script
 * extension into the cache, routes all traffic through the router's SOCKS5 port, builds the app,
 * then waits for the context callback to apply preferences. Any failure sets Failed and rethrows,
 * so a later app() call starts again. shutdown() runs once, tears the app down on a daemon thread
 * with a bounded wait, then closes the router.
 */
package com.bririria.amethyst.desktop.napplet

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.friwi.jcefmaven.CefAppBuilder
import me.friwi.jcefmaven.EnumProgress
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter
import org.cef.CefApp
import org.cef.CefSettings
import org.cef.OS
import org.cef.browser.CefRequestContext
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Owns the Chromium instance that napplets run in. */
class DesktopCefEngine(
    private val installDir: File,
    private val cacheRoot: File,
    /** Napplets reach the network only through this SOCKS5 endpoint. */
    val router: DesktopSocksRouter = DesktopSocksRouter(),
    private val onQuit: () -> Unit = {},
) {
    // Held for the whole of start(), so concurrent app() callers never build two instances; a
    // caller that waited finds Ready and returns early.
    private val mutex = Mutex()
    // Latches shutdown() so teardown happens at most once.
    private val stopped = AtomicBoolean(false)

    // Moves Idle, then Starting or Downloading, then Ready or Failed; after Failed a new app()
    // call moves it back to Starting.
    sealed interface State {
        data object Idle : State

        data class Downloading(
            val percent: Int,
        ) : State

        data object Starting : State

        data class Ready(
            val app: CefApp,
        ) : State

        data class Failed(
            val message: String,
        ) : State
    }

    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()

    suspend fun app(): CefApp =
        mutex.withLock {
            (mutableState.value as? State.Ready)?.let { return it.app }
            // start() blocks on download, extraction and a latch wait of up to a minute, so it
            // runs on the IO dispatcher.
            withContext(Dispatchers.IO) { start() }
        }

    private fun start(): CefApp {
        // Set before any work so collectors see activity at once; the progress handler may replace
        // it while installing.
        mutableState.value = State.Starting
        try {
            // mkdirs() returns false when the directory already exists, hence the isDirectory test
            // first; failure throws and lands in the catch below.
            check(cacheRoot.isDirectory || cacheRoot.mkdirs()) { "Cannot create $cacheRoot" }

            val builder = CefAppBuilder()
            builder.setInstallDir(installDir)
            builder.setProgressHandler { progress, percent ->
                mutableState.value =
                    when (progress) {
                        // The percent is truncated and clamped, e.g. 42.7 becomes 42 and -1
                        // becomes 0.
                        EnumProgress.DOWNLOADING -> State.Downloading(percent.toInt().coerceIn(0, 100))
                        // Extraction is shown as a finished download; every other stage shows
                        // Starting.
                        EnumProgress.EXTRACTING -> State.Downloading(100)
                        else -> State.Starting
                    }
            }

            builder.cefSettings.windowless_rendering_enabled = true
            builder.cefSettings.root_cache_path = cacheRoot.absolutePath
            builder.cefSettings.persist_session_cookies = false
            builder.cefSettings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_WARNING

            // installGuard() runs here, so the extension files are rewritten on every start before
            // Chromium reads them.
            builder.addJcefArgs(
                *CHROMIUM_ARGS,
                "--proxy-server=socks5://127.0.0.1:${router.port}",
                // Send loopback requests through the proxy too.
                "--proxy-bypass-list=<-loopback>",
                "--load-extension=${installGuard().absolutePath}",
                // Chromium's sandbox refuses to start as root.
                *(if (System.getProperty("user.name") == "root") arrayOf("--no-sandbox") else emptyArray()),
            )

            // Shared with Chromium's callback thread; the latch hands its result back to this
            // thread.
            val context = ContextSetup()
            builder.setAppHandler(
                object : MavenCefAppHandlerAdapter() {
                    // Called once the global request context exists; it applies the preferences
                    // and releases the latch.
                    override fun onContextInitialized() = context.apply()

                    override fun onBeforeTerminate(): Boolean {
                        onQuit()
                        return true
                    }
                },
            )

            // install() drives the progress handler; the macOS helper is removed only afterwards,
            // once the bundle is in place, and before build().
            builder.install()
            removeNotificationHelper()
            if (OS.isMacintosh()) MacMainThread.loadJcef(installDir)
            val app = builder.build()
            // Creating a client forces the context to be created now.
            app.createClient().dispose()

            // Preferences can only be written once the request context exists.
            check(context.ready.await(CONTEXT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                "Chromium's context did not start"
            }
            // One refused preference fails the whole start.
            check(context.problems.isEmpty()) { "Chromium refused ${context.problems}" }

            mutableState.value = State.Ready(app)
            return app
        } catch (error: Throwable) {
            Log.w(TAG, "Chromium did not start", error)
            // Falls back to the exception's class name when it has no message; the rethrow lets
            // the app() caller see the cause.
            mutableState.value = State.Failed(error.message ?: error::class.simpleName.orEmpty())
            throw error
        }
    }

    /** On macOS, removes the notification helper from the installed bundle before Chromium starts. */
    private fun removeNotificationHelper() {
        // Other platforms keep their install untouched.
        if (!OS.isMacintosh()) return

        val helper = File(installDir, NOTIFICATION_HELPER)
        if (!helper.exists()) return

        // A failed delete is only logged; start continues.
        if (helper.deleteRecursively().not()) {
            Log.w(TAG) { "Could not remove $helper" }
            return
        }
    }

    /** Writes the extension that hides WebRTC and cookies from napplet pages. */
    private fun installGuard(): File {
        // Kept under cacheRoot, next to Chromium's own cache.
        val dir = File(cacheRoot, GUARD_DIR)
        check(dir.isDirectory || dir.mkdirs()) { "Cannot create $dir" }

        // All three files are overwritten on each call. guard.js defines each WebRTC global as
        // undefined, with one try per name so a property that cannot be redefined does not stop
        // the rest.
        File(dir, "manifest.json").writeText(GUARD_MANIFEST)
        File(dir, "guard.js").writeText(
            "(function(){var n=['RTCPeerConnection','webkitRTCPeerConnection'," +
                "'RTCDataChannel','RTCRtpSender','RTCRtpReceiver','RTCRtpTransceiver'," +
                "'RTCCertificate'];for(var i=0;i<n.length;i++){try{Object.defineProperty(" +
                "window,n[i],{value:undefined,writable:true,configurable:true});}catch(e){}" +
                "}})();",
        )
        // document.cookie and cookieStore are withheld on napplet.local and its subdomains.
        File(dir, "cookies.js").writeText(
            "(function(){" +
                "try{Object.defineProperty(Document.prototype,'cookie',{get:function(){return '';},set:function(){},configurable:false});}catch(e){}" +
                "try{Object.defineProperty(window,'cookieStore',{value:undefined,writable:false,configurable:false});}catch(e){}" +
                "try{if(window.CookieStore){Object.defineProperty(window,'CookieStore',{value:undefined,writable:false,configurable:false});}}catch(e){}" +
                "})();",
        )
        return dir
    }

    // Carries the preference results from the context callback to the thread that waits in
    // start().
    private class ContextSetup {
        val ready = CountDownLatch(1)

        @Volatile
        var problems: List<String> = emptyList()

        fun apply() {
            try {
                val context = CefRequestContext.getGlobalContext()
                // setPreference returning a non-null value counts as a refusal, e.g. a refused
                // WebRTC policy yields "webrtc.ip_handling_policy: <error>"; null means accepted.
                problems =
                    CHROMIUM_PREFERENCES.mapNotNull { (name, value) ->
                        context.setPreference(name, value)?.let { "$name: $it" }
                    }
                problems.forEach { Log.w(TAG) { "Chromium refused a preference: $it" } }
            } finally {
                // In finally so the waiting thread is released even when applying preferences
                // throws, rather than waiting out the full timeout.
                ready.countDown()
            }
        }
    }

    fun shutdown() {
        // Any second call, concurrent or later, returns here at once.
        if (stopped.compareAndSet(false, true).not()) return

        // Only a Ready app is torn down; the router is closed in every case.
        val app = (mutableState.value as? State.Ready)?.app
        if (app != null) {
            // Bound the wait so that a stuck teardown cannot hang the exit.
            val teardown =
                Thread(
                    {
                        try {
                            if (OS.isMacintosh()) MacCefShutdown.shutdown(app) else app.dispose()
                        } catch (error: Throwable) {
                            Log.w(TAG, "Chromium did not shut down cleanly", error)
                        }
                    },
                    "cef-shutdown",
                )
            // A daemon thread cannot keep the JVM alive, and join waits at most SHUTDOWN_WAIT_MS
            // before moving on.
            teardown.isDaemon = true
            teardown.start()
            teardown.join(SHUTDOWN_WAIT_MS)
        }
        // Runs after teardown finishes or the wait ends, whichever comes first.
        router.close()
    }

    companion object {
        private const val TAG = "DesktopCefEngine"

        /** Preferences applied to the global request context once it exists. */
        val CHROMIUM_PREFERENCES: Map<String, Any> =
            mapOf(
                "webrtc.ip_handling_policy" to "disable_non_proxied_udp",
                // Block third-party cookies.
                "profile.cookie_controls_mode" to 1,
                "net.network_prediction_options" to 2,
            )

        private const val SHUTDOWN_WAIT_MS = 3_000L
        /**
         * How long start() waits for the context callback before failing.
         */
        private const val CONTEXT_WAIT_SECONDS = 60L
        private const val GUARD_DIR = "napplet-guard"

        /**
         * Bundle name resolved inside installDir by removeNotificationHelper().
         */
        private const val NOTIFICATION_HELPER = "jcef Helper (Alerts).app"

        private val CHROMIUM_ARGS =
            arrayOf(
                "--disable-background-networking",
                "--disable-component-update",
                "--disable-sync",
                "--no-first-run",
                "--disable-features=" +
                    listOf(
                        "Translate",
                        "OptimizationHints",
                        "MediaRouter",
                        "DialMediaRouteProvider",
                        "NetworkTimeServiceQuerying",
                        "DisableLoadExtensionCommandLineSwitch",
                    ).joinToString(","),
                "--deny-permission-prompts",
                // Keep napplet data out of the login keychain.
                "--password-store=basic",
                "--use-mock-keychain",
                "--autoplay-policy=user-gesture-required",
            )

        /**
         * guard.js is injected on napplet.local and *.xdc.napplet.local, cookies.js on
         * napplet.local and all its subdomains. Both run in the page's MAIN world at
         * document_start, so the overrides exist before page scripts run, and they also reach
         * nested and about:blank frames.
         */
        private val GUARD_MANIFEST =
            """
            {
              "manifest_version": 3,
              "name": "Amethyst napplet guard",
              "version": "1.0",
              "content_scripts": [{
                "matches": ["https://napplet.local/*", "https://*.xdc.napplet.local/*"],
                "js": ["guard.js"],
                "all_frames": true,
                "match_about_blank": true,
                "match_origin_as_fallback": true,
                "run_at": "document_start",
                "world": "MAIN"
              }, {
                "matches": ["https://napplet.local/*", "https://*.napplet.local/*"],
                "js": ["cookies.js"],
                "all_frames": true,
                "match_about_blank": true,
                "match_origin_as_fallback": true,
                "run_at": "document_start",
                "world": "MAIN"
              }]
            }
            """.trimIndent()
    }
}
