package com.bririria.amethyst.desktop.napplet

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * The local SOCKS5 endpoint Chromium is told to use: each connection goes out directly, or through
 * Tor's SOCKS port while a website that chose Tor holds the route ([claim] / [release]).
 */
class DesktopSocksRouter {
    /** Tor's local SOCKS port; null while no Tor runs. Set by the runtime. */
    @Volatile
    var torPort: StateFlow<Int?> = MutableStateFlow(null)

    private val claims = ConcurrentHashMap<Any, Boolean>()
    private val mutableRoutedOverTor = MutableStateFlow(false)
    val routedOverTor: StateFlow<Boolean> = mutableRoutedOverTor.asStateFlow()

    val torRunning: Boolean get() = torPort.value != null

    private val server: ServerSocket by lazy {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { socket ->
            thread(name = "napplet-socks", isDaemon = true) {
                while (!socket.isClosed) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(name = "napplet-socks-conn", isDaemon = true) { serve(client) }
                }
            }
        }
    }

    val port: Int get() = server.localPort

    /** Waits up to [waitMs] for Tor's port; whether it came up. */
    suspend fun awaitTor(waitMs: Long): Boolean {
        val until = System.currentTimeMillis() + waitMs
        while (!torRunning) {
            if (System.currentTimeMillis() >= until) return false
            delay(POLL_MS)
        }
        return true
    }

    /** [owner] takes the route, over Tor when [useTor]; false when Tor did not come up in time. */
    suspend fun claim(
        owner: Any,
        useTor: Boolean,
        waitMs: Long,
    ): Boolean {
        if (useTor && !awaitTor(waitMs)) return false
        claims[owner] = useTor
        mutableRoutedOverTor.value = claims.values.any { it }
        return true
    }

    fun release(owner: Any) {
        claims.remove(owner)
        mutableRoutedOverTor.value = claims.values.any { it }
    }

    fun close() {
        runCatching { server.close() }
    }

    private fun serve(client: Socket) {
        client.use {
            try {
                val input = DataInputStream(client.getInputStream())
                val output = client.getOutputStream()
                // greeting: version 5, methods; answer "no authentication"
                check(input.readUnsignedByte() == 5) { "not SOCKS5" }
                input.skipNBytes(input.readUnsignedByte().toLong())
                output.write(byteArrayOf(5, 0))
                // request: version, CONNECT, reserved, address type
                check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 1) { "only CONNECT" }
                input.readUnsignedByte()
                val host =
                    when (input.readUnsignedByte()) {
                        1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
                        3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
                        4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
                        else -> error("bad address type")
                    }
                val port = input.readUnsignedShort()
                val overTor = routedOverTor.value
                val tor = torPort.value?.takeIf { overTor }
                if (overTor && tor == null) {
                    output.write(byteArrayOf(5, 1, 0, 1, 0, 0, 0, 0, 0, 0))
                    return
                }
                val upstream = if (tor != null) Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(InetAddress.getLoopbackAddress(), tor))) else Socket()
                upstream.use {
                    runCatching { upstream.connect(InetSocketAddress.createUnresolved(host, port).let { a -> if (tor != null) a else InetSocketAddress(host, port) }, CONNECT_TIMEOUT_MS) }
                        .onFailure {
                            output.write(byteArrayOf(5, 4, 0, 1, 0, 0, 0, 0, 0, 0))
                            return
                        }
                    output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    output.flush()
                    val back = thread(isDaemon = true) { pipe(upstream.getInputStream(), output) }
                    pipe(input, upstream.getOutputStream())
                    runCatching { upstream.shutdownOutput() }
                    back.join()
                }
            } catch (e: Exception) {
                Log.d(TAG) { "SOCKS connection ended: ${e.message}" }
            }
        }
    }

    private fun pipe(
        from: InputStream,
        to: OutputStream,
    ) {
        runCatching {
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = from.read(buffer)
                if (read < 0) break
                to.write(buffer, 0, read)
                to.flush()
            }
        }
    }

    private companion object {
        const val TAG = "DesktopSocksRouter"
        const val POLL_MS = 250L
        const val CONNECT_TIMEOUT_MS = 15_000
    }
}
