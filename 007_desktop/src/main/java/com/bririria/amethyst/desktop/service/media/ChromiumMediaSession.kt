package com.bririria.amethyst.desktop.service.media

import com.bririria.amethyst.commons.video.isHlsMedia
import com.bririria.amethyst.desktop.napplet.DesktopCefEngine
import com.bririria.amethyst.desktop.napplet.OffscreenNappletView
import com.bririria.quartz.utils.Log
import com.bririria.stubs.chromium.StandInChromiumMedia
import java.awt.Canvas
import java.awt.event.MouseEvent
import java.io.InputStream
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.cef.CefClient
import org.cef.CefSettings
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefResourceSkipCallback
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.misc.LongRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Plays one media URL in an offscreen Chromium browser (JCEF).
 *
 * The page is served from memory, the media bytes are fetched by this app through [MediaRelay], and the
 * page reports playback, picture size and clock back through console messages, which this copies onto its
 * state. A video that would not start with sound is started again muted.
 */
class ChromiumMediaSession(
    private val engine: DesktopCefEngine,
    internal val url: String,
    private val muted: Boolean,
    private val audioOnly: Boolean = false,
    private val startMillis: Long = 0L,
) {
    val view = OffscreenNappletView()

    /** Playback state as reported by the page. */
    sealed interface State {
        data object Loading : State

        data object Playing : State

        /** The media element reported an error. */
        data class Failed(
            val reason: String,
        ) : State
    }

    private val mutableState = MutableStateFlow<State>(State.Loading)
    val state = mutableState.asStateFlow()

    /** The picture's aspect ratio, as reported by the page once the metadata is loaded. */
    private val mutableRatio = MutableStateFlow<Float?>(null)
    val ratio = mutableRatio.asStateFlow()

    /**
     * Where the video is, as the page reports it. Chromium owns the playback here, so these numbers are the
     * only source for them.
     */
    data class Clock(
        val currentMillis: Long = 0,
        val durationMillis: Long = 0,
        val paused: Boolean = true,
        val waiting: Boolean = true,
        val ended: Boolean = false,
    )

    private val mutableClock = MutableStateFlow(Clock())
    val clock = mutableClock.asStateFlow()

    /**
     * With a SupervisorJob, one failing fetch or read does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Guards the Chromium objects and the flags below, which are touched from CEF threads, the Swing thread
     * and coroutines.
     */
    internal val lifecycle = Any()

    internal var client: CefClient? = null
    internal var browser: CefBrowser? = null

    /** Whether CEF has reported the browser as created. */
    private var created = false

    internal var closed = false

    /**
     * Teardown that was asked for before Chromium finished creating the browser; run from CEF's
     * creation callback instead.
     */
    private var pendingTeardown: (() -> Unit)? = null

    /**
     * Whether the page should be playing right now.
     *
     * Written into the page when it is served, and pushed to it afterwards through [setPlaying].
     */
    @Volatile
    private var wantsPlaying = true

    private val pageHandler =
        object : CefResourceRequestHandlerAdapter() {
            override fun getResourceHandler(
                browser: CefBrowser,
                frame: CefFrame,
                request: CefRequest,
            ): CefResourceHandler? {
                val url = request.url
                return when (url) {
                    // Built per request, so the page carries the latest value from setPlaying at
                    // the moment it is served.
                    PAGE_URL -> PageHandler(page(muted, wantsPlaying, if (audioOnly) "audio" else "video", startMillis))
                    MEDIA_URL -> RelayedMediaHandler()
                    // Any other address gets a 404.
                    else ->
                        // An HLS playlist's parts, named relative to it, are fetched beside it.
                        if (isHlsMedia(this@ChromiumMediaSession.url) && url.startsWith("$ORIGIN/")) {
                            RelayedMediaHandler(java.net.URI(this@ChromiumMediaSession.url).resolve(url.removePrefix("$ORIGIN/")).toString())
                        } else {
                            PageHandler(null)
                        }
                }
            }
        }

    fun open() {
        // An audio-only session shows no picture, so its page is kept tiny.
        if (audioOnly) view.resize(AUDIO_PAGE_SIZE, AUDIO_PAGE_SIZE, 1.0)

        // Registered before the browser is opened, so that closeAll also reaches a session still starting.
        open += this
        // Opened off the calling thread, on the IO dispatcher.
        scope.launch { engine.openVideoSession(this@ChromiumMediaSession) }
    }

    /**
     * Where the Chromium stand-in runs (stubs/chromium): it fetches the media's start and reports it
     * loaded (as playing) or why it failed; it decodes and paints nothing.
     */
    internal fun openInStandIn() {
        scope.launch { mutableState.value = StandInChromiumMedia.load(loopbackHttp, url)?.let { State.Failed(it) } ?: State.Playing }
    }

    /**
     * Lets only our own page through, serves it, and watches what it reports back.
     *
     * Chromium must not navigate away from the page it was given, and popups are refused.
     */
    internal fun installHandlers(client: CefClient) {
        client.addRequestHandler(
            object : CefRequestHandlerAdapter() {
                override fun onBeforeBrowse(
                    browser: CefBrowser,
                    frame: CefFrame,
                    request: CefRequest,
                    userGesture: Boolean,
                    isRedirect: Boolean,
                ): Boolean = request.url != PAGE_URL

                override fun getResourceRequestHandler(
                    browser: CefBrowser,
                    frame: CefFrame,
                    request: CefRequest,
                    isNavigation: Boolean,
                    isDownload: Boolean,
                    requestInitiator: String?,
                    disableDefaultHandling: BoolRef,
                ): CefResourceRequestHandler = pageHandler
            },
        )

        client.addLifeSpanHandler(
            object : CefLifeSpanHandlerAdapter() {
                /** Runs a teardown that [close] deferred until the browser existed. */
                override fun onAfterCreated(browser: CefBrowser) {
                    val teardown =
                        synchronized(lifecycle) {
                            // Set under the lock, so close sees either this flag or its own
                            // pendingTeardown is picked up here.
                            created = true
                            // Taken and cleared under the lock, so a deferred teardown runs at
                            // most once.
                            pendingTeardown.also { pendingTeardown = null }
                        }
                    // Run later on the Swing thread rather than inside the CEF callback.
                    if (teardown != null) SwingUtilities.invokeLater { teardown() }
                }

                override fun onBeforePopup(
                    browser: CefBrowser,
                    frame: CefFrame,
                    targetUrl: String,
                    targetFrameName: String?,
                ): Boolean = true
            },
        )

        // Once the page has loaded, press its start overlay so that playback begins from a click.
        client.addLoadHandler(
            object : CefLoadHandlerAdapter() {
                override fun onLoadEnd(
                    browser: CefBrowser,
                    frame: CefFrame,
                    httpStatusCode: Int,
                ) {
                    // Only the main frame's load counts. The click is sent on the Swing thread.
                    if (frame.isMain) SwingUtilities.invokeLater { clickToStart() }
                }
            },
        )

        client.addDisplayHandler(
            object : CefDisplayHandlerAdapter() {
                override fun onCursorChange(
                    browser: CefBrowser,
                    cursorType: Int,
                ): Boolean {
                    view.onCursor(cursorType)
                    return false
                }

                override fun onConsoleMessage(
                    browser: CefBrowser,
                    level: CefSettings.LogSeverity,
                    message: String,
                    source: String,
                    line: Int,
                ): Boolean {
                    when {
                        message.startsWith(PLAYING) -> {
                            // Logged only on the change to Playing, since the page reports playing
                            // again after every stall.
                            if (mutableState.value != State.Playing) Log.i(TAG, "Chromium plays $url")
                            mutableState.value = State.Playing
                        }

                        message.startsWith(FAILED) -> {
                            val reason = message.removePrefix(FAILED).trim()
                            Log.w(TAG, "Chromium can't play $url either: $reason")
                            mutableState.value = State.Failed(reason)
                        }

                        message.startsWith(MUTED_FALLBACK) -> {
                            // Chromium refused to start the media with sound; the page started it muted instead.
                            Log.w(TAG, "Chromium would not play $url with sound; playing it muted")
                        }

                        message.startsWith(REFUSED) -> {
                            // The page asked to play and Chromium refused for a reason other than sound.
                            Log.i(TAG, "Chromium did not start $url: ${message.removePrefix(REFUSED).trim()}")
                        }

                        message.startsWith(CLOCK) -> parseClock(message.removePrefix(CLOCK))?.let { mutableClock.value = it }

                        message.startsWith(SIZE) -> {
                            // Two zeros are appended, so a short or empty report still has two
                            // entries. Fields that are not numbers count as 0.
                            val sizes = message.removePrefix(SIZE).trim().split(' ').map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
                            val w = sizes[0]
                            val h = sizes[1]
                            // For "1920 1080" the ratio is about 1.78. An element that reports 0
                            // 0, such as audio, leaves the ratio unchanged.
                            if (w > 0 && h > 0) mutableRatio.value = w / h.toFloat()
                        }
                    }
                    // Keeps the page's console messages out of Chromium's own console output.
                    return true
                }
            },
        )
    }

    /**
     * Tells the page whether it should be playing.
     *
     * A paused element keeps its position, so coming back is resuming, not loading the media again.
     */
    fun setPlaying(playing: Boolean) {
        wantsPlaying = playing

        // If Chromium has not finished creating, the page does not exist yet either, and it will be served
        // with whatever is here now.
        val browser = synchronized(lifecycle) { this.browser } ?: return
        // Before the start overlay is clicked, the page only stores the value; it acts on it once
        // activated.
        browser.executeJavaScript("window.setWanted($playing);", PAGE_URL, 0)
    }

    /** Reads one report off the page: `time duration paused waiting ended`, in seconds. */
    private fun parseClock(fields: String): Clock? {
        val parts = fields.trim().split(' ')
        // Fewer than five fields drops the report.
        if (parts.size < 5) return null

        // An unreadable current time drops the whole report, and the previous clock stays.
        val current = parts[0].toDoubleOrNull() ?: return null
        // The page sends v.duration, which is NaN before metadata and Infinity for an unbounded
        // stream; both become 0. For example, "12.5 NaN 0 1 0" gives currentMillis 12500 and
        // durationMillis 0.
        val duration = parts[1].toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0
        return Clock(
            currentMillis = (current * 1000).toLong(),
            durationMillis = (duration * 1000).toLong(),
            paused = parts[2] == "1",
            waiting = parts[3] == "1",
            ended = parts[4] == "1",
        )
    }

    /** Jumps to a position, done by the media element inside Chromium. */
    fun seekTo(millis: Long) = run("v.currentTime=${millis / 1000.0};")

    /** How loud the media is, between 0 and 1. Setting it also unmutes the element. */
    fun setVolume(volume: Float) = run("v.volume=${volume.coerceIn(0f, 1f)};v.muted=false;")

    /** How fast it plays: 1 normal, 0.5 half, 2 double. */
    fun setRate(rate: Float) = run("v.playbackRate=$rate;")

    private fun run(script: String) {
        val browser = synchronized(lifecycle) { this.browser } ?: return
        // Wrapped in a function so that the const v is local to each call. Does nothing without a
        // browser.
        browser.executeJavaScript("(function(){const v=document.getElementById('v');$script})();", PAGE_URL, 0)
    }

    /**
     * Presses the page's start overlay with a synthetic left click, so that the page may start playback.
     */
    private fun clickToStart() {
        // The overlay covers the whole page (inset:0), so any point hits it, including on the
        // 32-pixel audio page.
        val x = 1
        val y = 1

        val down =
            MouseEvent(
                EVENT_SOURCE,
                MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(),
                java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
                x,
                y,
                1,
                false,
                MouseEvent.BUTTON1,
            )
        view.mouse(down, MouseEvent.MOUSE_PRESSED, x, y)

        val up =
            MouseEvent(
                EVENT_SOURCE,
                MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(),
                0,
                x,
                y,
                1,
                false,
                MouseEvent.BUTTON1,
            )
        // A press and then a release, at the same point, make one click.
        view.mouse(up, MouseEvent.MOUSE_RELEASED, x, y)
    }

    /**
     * Serves exactly one answer from memory: the given page, or a 404 when there is none.
     */
    private class PageHandler(
        private val html: ByteArray?,
    ) : CefResourceHandlerAdapter() {
        /**
         * The position in html across readResponse calls.
         */
        private var offset = 0

        override fun processRequest(
            request: CefRequest,
            callback: CefCallback,
        ): Boolean {
            // The answer is already in memory, so the request proceeds at once.
            callback.Continue()
            return true
        }

        override fun getResponseHeaders(
            response: CefResponse,
            responseLength: IntRef,
            redirectUrl: StringRef,
        ) {
            response.status = if (html != null) 200 else 404
            response.mimeType = "text/html"
            // A 404 has no body.
            responseLength.set(html?.size ?: 0)
        }

        override fun readResponse(
            dataOut: ByteArray,
            bytesToRead: Int,
            bytesRead: IntRef,
            callback: CefCallback,
        ): Boolean {
            val html = this.html
            if (html == null) {
                bytesRead.set(0)
                return false
            }

            // A 5000-byte page read with bytesToRead 4096 gives 4096 bytes, then 904, then 0,
            // which ends the response.
            val n = minOf(bytesToRead, html.size - offset)
            if (n <= 0) {
                bytesRead.set(0)
                return false
            }
            System.arraycopy(html, offset, dataOut, 0, n)
            offset += n
            bytesRead.set(n)
            return true
        }
    }

    /**
     * Feeds the page the media bytes, fetched by this app from the address [MediaRelay.relayUrlFor] gives.
     *
     * Chromium's Range header is passed through, and the upstream status, type, range and length are copied
     * onto the answer.
     */
    private inner class RelayedMediaHandler(
        private val url: String = this@ChromiumMediaSession.url,
    ) : CefResourceHandlerAdapter() {
        /** Set from the fetch coroutine and read from CEF threads. */
        @Volatile
        private var response: Response? = null
        private var body: InputStream? = null
        private var chunk: ByteArray? = null
        private var chunkSize = 0
        private var chunkOffset = 0
        private var ended = false

        /** Whether Chromium has given up on this request. */
        private var cancelled = false

        /** Whether a read is already in flight on the worker. */
        private var reading = false

        private var range: String? = null
        private var delivered = 0L

        /** Where [body] starts in the whole media: the first byte of a partial answer, zero otherwise. */
        @Volatile
        private var bodyStart = 0L

        override fun processRequest(
            request: CefRequest,
            callback: CefCallback,
        ): Boolean {
            // Without an address to fetch from, the request is refused.
            // HLS is not cached, so it is fetched from its host.
            val relayed = MediaRelay.relayUrlFor(url) ?: url.takeIf { isHlsMedia(this@ChromiumMediaSession.url) } ?: return false

            // The range is passed through as Chromium sent it.
            val range = request.getHeaderByName("Range")?.takeIf { it.isNotEmpty() }
            this.range = range

            scope.launch {
                try {
                    val call =
                        Request
                            .Builder()
                            .url(relayed)
                            .apply { if (range != null) header("Range", range) }
                            .build()
                    val answered = loopbackHttp.newCall(call).execute()
                    Log.i(TAG) {
                        "media ${range ?: "whole"} -> ${answered.code} ${answered.header(
                            "Content-Range",
                        ) ?: ""} length=${answered.body.contentLength()}"
                    }
                    // Taken under the same lock as cancel. If Chromium cancelled while the fetch
                    // was in flight, the answer is never stored, so no read can start on it.
                    val dropped =
                        synchronized(this@RelayedMediaHandler) {
                            if (!cancelled) {
                                response = answered
                                body = answered.body.byteStream()

                                // A partial answer carries the offset it begins at. A plain one begins at zero.
                                bodyStart = if (answered.code == 206) contentRangeOf(answered)?.first ?: 0 else 0
                            }
                            cancelled
                        }
                    // Given up on while the answer was still coming: close it so the connection is released.
                    if (dropped) answered.close()
                } catch (e: Exception) {
                    Log.w(TAG) { "Relay of $url for Chromium failed (${range ?: "whole"}): ${e.message}" }
                } finally {
                    // Chromium waits for this before asking for the headers.
                    callback.Continue()
                }
            }

            // True means the request is taken; Chromium waits for callback.Continue before asking
            // for headers.
            return true
        }

        override fun getResponseHeaders(
            response: CefResponse,
            responseLength: IntRef,
            redirectUrl: StringRef,
        ) {
            val upstream = this.response
            if (upstream == null) {
                response.status = 502
                responseLength.set(0)
                return
            }

            // The type and the range support are copied from the upstream answer.
            response.mimeType =
                upstream
                    .header("Content-Type")
                    ?.substringBefore(';')
                    ?.trim()
                    ?: "video/webm"
            upstream.header("Content-Type")?.let { response.setHeaderByName("Content-Type", it, true) }
            // Always advertised, whatever the upstream says.
            response.setHeaderByName("Accept-Ranges", "bytes", true)

            response.status = upstream.code
            response.statusText = upstream.message

            // A partial answer has to say which part it is.
            upstream.header("Content-Range")?.let { response.setHeaderByName("Content-Range", it, true) }

            val length = upstream.body.contentLength()
            // An unknown length (-1) sends no Content-Length header.
            if (length >= 0) response.setHeaderByName("Content-Length", length.toString(), true)
            // -1 when the length is unknown or does not fit an Int.
            responseLength.set(if (length in 0..Int.MAX_VALUE.toLong()) length.toInt() else -1)
        }

        override fun readResponse(
            dataOut: ByteArray,
            bytesToRead: Int,
            bytesRead: IntRef,
            callback: CefCallback,
        ): Boolean {
            // Reading here would block Chromium's thread, so the read is handed to a worker: returning true
            // with zero bytes means the data follows through the callback, and false means there is no more.
            synchronized(this) {
                val ready = chunk
                if (ready != null) {
                    // The buffer may be larger than Chromium asks for. A 64 KiB chunk asked for in
                    // 32 KiB pieces is served over two calls without another read.
                    val n = minOf(bytesToRead, chunkSize - chunkOffset)
                    System.arraycopy(ready, chunkOffset, dataOut, 0, n)
                    chunkOffset += n
                    // Cleared once fully served, so the next call starts a new read.
                    if (chunkOffset >= chunkSize) chunk = null
                    bytesRead.set(n)
                    return true
                }

                // Also reached when the fetch failed and no body was set. Returning false ends the
                // response, and cancel marks it done and closes the upstream answer.
                if (ended || body == null) {
                    bytesRead.set(0)
                    cancel()
                    return false
                }

                // A read is already running; its callback will answer this call too.
                if (reading) {
                    Log.i(TAG) { "media ${range ?: "whole"} asked again mid-read after $delivered bytes" }
                    bytesRead.set(0)
                    return true
                }
                reading = true
            }

            scope.launch {
                // At least MIN_CHUNK (64 KiB) per read, so small asks do not each cost a worker
                // round trip.
                val buffer = ByteArray(bytesToRead.coerceAtLeast(MIN_CHUNK))
                // A read may return fewer bytes than the buffer holds. A thrown exception is
                // turned into -1, the same as end of body.
                val read = runCatching { body?.read(buffer) ?: -1 }
                val n = read.getOrDefault(-1)
                synchronized(this@RelayedMediaHandler) {
                    reading = false

                    if (n <= 0) {
                        // End of the body or a failed read; not reported when Chromium already cancelled.
                        if (!cancelled) {
                            val expected = response?.body?.contentLength() ?: -1L
                            Log.i(TAG) { "media ${range ?: "whole"} ended after $delivered of $expected bytes${read.exceptionOrNull()?.let { " (${it.message})" } ?: ""}" }
                        }
                        // The next readResponse sees ended and returns false.
                        ended = true
                    } else {
                        delivered += n
                        chunk = buffer
                        chunkSize = n
                        chunkOffset = 0
                    }
                }
                // Tells Chromium to call readResponse again, which now finds the chunk or the end.
                callback.Continue()
            }
            // Nothing is available yet; the bytes follow through the callback.
            bytesRead.set(0)
            return true
        }

        /** The first byte and the total length of [response], taken from its Content-Range header. */
        private fun contentRangeOf(response: Response): Pair<Long, Long>? {
            val header = response.header("Content-Range") ?: return null
            val first = header.substringAfter("bytes ", "").substringBefore('-').toLongOrNull() ?: return null
            val total = header.substringAfter('/', "").toLongOrNull() ?: return null
            return first to total
        }

        override fun skip(
            bytesToSkip: Long,
            bytesSkipped: LongRef,
            callback: CefResourceSkipCallback,
        ): Boolean {
            // Skips only forwards, by reading past bytes of the body; the connection is kept.
            val behind = bytesToSkip - bodyStart
            if (behind == 0L) {
                bytesSkipped.set(bytesToSkip)
                return true
            }

            // An offset before where this body starts cannot be reached by reading it.
            if (behind < 0) {
                Log.w(TAG) { "media ${range ?: "whole"}: asked to skip to $bytesToSkip, but the body starts at $bodyStart" }
                // A negative count tells Chromium the skip failed. The request is then not served
                // from this body.
                bytesSkipped.set(-2)
                return false
            }

            // skipNBytes throws when the body ends or fails before that many bytes; either case
            // counts as not skipped.
            val skipped = body?.let { runCatching { it.skipNBytes(behind) }.isSuccess } == true
            if (!skipped) {
                Log.w(TAG) { "media ${range ?: "whole"}: could not skip $behind bytes to reach $bytesToSkip (body starts at $bodyStart)" }
                bytesSkipped.set(-2)
                return false
            }

            bytesSkipped.set(bytesToSkip)
            return true
        }

        override fun cancel() {
            synchronized(this@RelayedMediaHandler) {
                // Logs only a cancel that cuts a live response short, and only the first one.
                if (!cancelled && !ended) Log.i(TAG) { "media ${range ?: "whole"} cancelled by Chromium after $delivered bytes" }
                cancelled = true
                ended = true
                // Any unserved chunk is dropped.
                chunk = null
            }
            // Closing the upstream answer releases its connection.
            runCatching { response?.close() }
        }
    }

    fun close() {
        val toClose: CefClient?
        val toClosePage: CefBrowser?
        val browserReady: Boolean
        synchronized(lifecycle) {
            // A session closes at most once.
            if (closed) return
            closed = true
            // Removed inside the lock, so closeAll does not reach this session again.
            open.remove(this)
            toClose = client
            toClosePage = browser
            client = null
            browser = null
            browserReady = created
        }
        // Taken off the screen first, so nothing paints into or sends input to a browser being destroyed.
        view.setBrowser(null)
        // Stops further relay fetches and reads for this session.
        scope.cancel()

        val teardown: () -> Unit =
            {
                try {
                    // The page is blanked and closing allowed before the browser is closed.
                    toClosePage?.loadURL("about:blank")
                    toClosePage?.setCloseAllowed()
                    toClosePage?.close(true)
                    toClose?.dispose()
                } catch (e: Throwable) {
                    Log.w(TAG, "Video browser did not close cleanly", e)
                }
            }
        // The browser object exists but CEF has not reported it created. The flag is checked again
        // under the lock because onAfterCreated may have run since the first snapshot.
        if (toClosePage != null && !browserReady) {
            // The browser is not created yet: CEF's creation callback runs the teardown instead.
            val now =
                synchronized(lifecycle) {
                    // Creation finished in between, so pendingTeardown would never be read: tear
                    // down now.
                    if (created) {
                        true
                    } else {
                        pendingTeardown = teardown
                        false
                    }
                }
            if (!now) return
        }
        // The teardown runs on the Swing thread, directly when already there.
        if (SwingUtilities.isEventDispatchThread()) teardown() else SwingUtilities.invokeLater { teardown() }
    }

    companion object {
        private const val TAG = "ChromiumMediaSession"

        private const val FRAME_RATE = 30

        private const val MIN_CHUNK = 64 * 1024

        private const val PLAYING = "amethyst-video-playing"
        private const val FAILED = "amethyst-video-failed"
        private const val SIZE = "amethyst-video-size"
        private const val CLOCK = "amethyst-media-clock"
        private const val MUTED_FALLBACK = "amethyst-media-muted"
        private const val REFUSED = "amethyst-media-refused"

        /** Width and height of the page of an audio-only session, which shows no picture. */
        private const val AUDIO_PAGE_SIZE = 32

        // A made-up origin whose requests are all served by the handlers here.
        private const val ORIGIN = "https://video.napplet.local"
        internal const val PAGE_URL = "$ORIGIN/"
        private const val MEDIA_URL = "$ORIGIN/media"

        /** Source component for the synthetic mouse events. */
        private val EVENT_SOURCE = Canvas()

        /**
         * A concurrent set, because sessions are added and removed from different threads.
         */
        private val open: MutableSet<ChromiumMediaSession> = ConcurrentHashMap.newKeySet()

        /**
         * Client for the media fetches: never goes through a proxy, and allows long reads.
         */
        internal val loopbackHttp: OkHttpClient by lazy {
            // Fetches go out directly, never through a proxy. The two-minute read timeout allows
            // long gaps while playback is paused and Chromium reads nothing.
            OkHttpClient
                .Builder()
                .proxy(Proxy.NO_PROXY)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()
        }

        /** Closes every open session. */
        fun closeAll() {
            // Iterates over a copy, since each close removes itself from the set.
            open.toList().forEach { it.close() }
        }

        /**
         * Whether Chromium can be handed this address: a plain http(s) URL that is not HLS, as decided by
         * [isHlsMedia].
         */
        fun canTry(url: String): Boolean = (url.startsWith("https://") || url.startsWith("http://")) && !isHlsMedia(url, null)

        /**
         * The page Chromium is given.
         *
         * The element fetches its source from [MEDIA_URL], which this app serves. Playback only starts once
         * the start overlay is clicked; the page then reports playing, size, clock and errors through console
         * messages, and retries muted when playing with sound is not allowed.
         */
        private fun page(
            muted: Boolean,
            wanted: Boolean,
            tag: String,
            startMillis: Long,
        ): ByteArray =
            """
            <!doctype html><meta charset="utf-8">
            <style>
              html,body{margin:0;height:100%;background:#000;overflow:hidden}
              video{width:100%;height:100%;object-fit:contain;display:block}
              #start{position:fixed;inset:0;z-index:1}
            </style>
            <$tag id="v" controls playsinline preload="auto" src="/media"></$tag>
            <div id="start"></div>
            <script>
              const v = document.getElementById('v');
              const start = document.getElementById('start');
              v.addEventListener('playing', () => console.log('$PLAYING'));
              v.addEventListener('loadedmetadata', () => {
                if ($startMillis > 0) v.currentTime = ${startMillis / 1000.0};
                console.log('$SIZE ' + (v.videoWidth || 0) + ' ' + (v.videoHeight || 0));
              });
              let waiting = true;
              const clock = () => console.log('$CLOCK ' + v.currentTime + ' ' + v.duration + ' ' + (v.paused ? 1 : 0) + ' ' + (waiting ? 1 : 0) + ' ' + (v.ended ? 1 : 0));
              v.addEventListener('waiting', () => { waiting = true; clock(); });
              v.addEventListener('playing', () => { waiting = false; clock(); });
              v.addEventListener('canplay', () => { waiting = false; clock(); });
              ['timeupdate', 'durationchange', 'pause', 'play', 'ended', 'seeked'].forEach(e => v.addEventListener(e, clock));
              v.addEventListener('error', () => console.log('$FAILED ' + (v.error ? v.error.code + ' ' + v.error.message : '')));
              let wanted = $wanted;
              let activated = false;
              // Only a refusal to play with sound is worth muting for; any other refusal (a pause or
              // a new load that cut the start short) is reported and left alone.
              const go = () => v.play().catch(e => {
                if (e.name !== 'NotAllowedError') { console.log('$REFUSED ' + e.name + ' ' + e.message); return; }
                console.log('$MUTED_FALLBACK ' + e.name);
                v.muted = true;
                v.play().catch(() => {});
              });
              window.setWanted = (w) => {
                wanted = w;
                if (!activated) return;
                if (w) go(); else v.pause();
              };
              start.addEventListener('click', () => {
                start.remove();
                activated = true;
                v.muted = $muted;
                if (wanted) go();
              });
            </script>
            """.trimIndent().toByteArray()
    }
}
