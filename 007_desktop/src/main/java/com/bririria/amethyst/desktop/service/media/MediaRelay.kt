/*
 * Maps random tokens to media urls and serves each token's path from a loopback HttpServer,
 * started lazily on its own thread pool. A request for a live token is answered from
 * VideoDiskCache when possible. Otherwise it may wait on the loading set, then is fetched from the
 * host, streamed to the client and copied into a cache writer. Calls in flight are kept per token
 * so revoke can cancel them, and only setForeground fills the loading set.
 */
package com.bririria.amethyst.desktop.service.media

import com.bririria.quartz.utils.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.Call
import okhttp3.Request
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * A local HTTP server on this machine's loopback through which the media engines read video bytes.
 * Each play gets its own address ([relayUrlFor]), its session. A request is answered from
 * [VideoDiskCache] when the disk holds the asked range; otherwise the range is fetched from the
 * media's host and written through to the cache as it passes. While a session in the foreground is
 * still starting ([setForeground]), the other sessions' fetches wait for it; a revoked session
 * ([revoke]) is answered no more and its fetches are cut off.
 */
object MediaRelay {
    private const val TAG = "MediaRelay"
    private const val BACKGROUND_WAIT_MILLIS = 5_000L

    /**
     * Token to media url; a token missing here is answered with 404.
     */
    private val sessions = ConcurrentHashMap<String, String>()
    /**
     * Token to its calls in flight, which revoke cancels together.
     */
    private val calls = ConcurrentHashMap<String, MutableSet<Call>>()
    private val loading = ConcurrentHashMap.newKeySet<String>()

    private val server: HttpServer by lazy {
        // Port 0 lets the system choose a free port, which relayUrlFor reads back. Daemon threads
        // do not keep the JVM alive.
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "media-relay").apply { isDaemon = true } }
            // Every path reaches answer, and the exchange is closed once answer returns or throws.
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    /** A new session's loopback address for [url], or null when the url is not one the cache takes. */
    fun relayUrlFor(url: String): String? {
        if (!VideoDiskCache.cacheable(url)) return null
        // A random UUID gives each play its own address even for the same url, so revoking one
        // session leaves the others working.
        val token = UUID.randomUUID().toString()
        sessions[token] = url
        return "http://127.0.0.1:${server.address.port}/$token"
    }

    /** Marks whether [session] (an address [relayUrlFor] gave) is the foreground play still starting. */
    fun setForeground(
        session: String,
        mustBeLoading: Boolean,
    ) {
        if (mustBeLoading) loading.add(tokenOf(session)) else loading.remove(tokenOf(session))
    }

    /** Ends [session]: its address answers 404 from now on and its fetches in flight are cut off. */
    fun revoke(session: String) {
        val token = tokenOf(session)
        sessions.remove(token)
        loading.remove(token)
        calls.remove(token)?.forEach { it.cancel() }
    }

    /**
     * Accepts a full relay address or a bare token, keeping only what follows the last slash.
     */
    private fun tokenOf(session: String): String = session.substringAfterLast('/')

    private fun answer(exchange: HttpExchange) {
        val token = exchange.requestURI.path.removePrefix("/")
        val url = sessions[token]
        if (url == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val range = exchange.requestHeaders.getFirst("Range")
        if (VideoDiskCache.serve(exchange, url, range)) {
            VideoTimeline.mark(url) { "relay ${range ?: "whole"}: from disk" }
            return
        }
        waitForForeground(token)
        fetchThrough(exchange, token, url, range)
    }

    /** Holds a background session's fetch while another session is starting, at most a few seconds. */
    private fun waitForForeground(token: String) {
        val until = System.currentTimeMillis() + BACKGROUND_WAIT_MILLIS
        // Waits while some other session is starting and this one is not, so the foreground
        // session itself never waits. It polls every 50 ms until that token leaves the set or 5000
        // ms pass, and then fetches anyway.
        while (loading.any { it != token } && token !in loading && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    private fun fetchThrough(
        exchange: HttpExchange,
        token: String,
        url: String,
        range: String?,
    ) {
        val request = Request.Builder().url(url).apply { if (range != null) header("Range", range) }.build()
        val call = MediaHttp.client(url).newCall(request)
        // The call is registered under its token before it runs, so revoke can cancel it
        // mid-transfer.
        val own = calls.computeIfAbsent(token) { ConcurrentHashMap.newKeySet() }
        own.add(call)
        try {
            call.execute().use { response ->
                VideoTimeline.mark(url) { "relay ${range ?: "whole"}: host answered ${response.code}" }
                // Only these three headers are passed from the host to the engine.
                for (name in listOf("Content-Type", "Content-Range", "Accept-Ranges")) {
                    response.header(name)?.let { exchange.responseHeaders.add(name, it) }
                }
                val length = response.body.contentLength()
                // HttpServer length codes: a positive length is sent as fixed, -1 means no body
                // and 0 means chunked. A known empty body therefore maps to -1, and an unknown
                // length, which OkHttp reports as -1, maps to 0.
                exchange.sendResponseHeaders(response.code, if (length > 0) length else if (length == 0L) -1 else 0)
                // Only successful responses are written to the cache; an error page passes through
                // without being stored.
                val cache = if (response.isSuccessful) VideoDiskCache.writerFor(url, response) else null
                try {
                    response.body.byteStream().use { input ->
                        exchange.responseBody.use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                // Each chunk of up to 64 KiB goes to the cache writer first and
                                // then to the engine.
                                cache?.write(buf, n)
                                out.write(buf, 0, n)
                            }
                        }
                    }
                } finally {
                    // The writer is closed even when the transfer breaks off.
                    cache?.close()
                }
            }
        } catch (e: IOException) {
            Log.d(TAG) { "Relay of $url (${range ?: "whole"}) ended: ${e.message}" }
            // A cancelled or broken transfer ends here. If the headers already went out, sending
            // 502 fails and runCatching swallows that failure.
            runCatching { exchange.sendResponseHeaders(502, -1) }
        } finally {
            // Deregistered on every outcome, so the token's set holds only live calls.
            own.remove(call)
        }
    }
}
