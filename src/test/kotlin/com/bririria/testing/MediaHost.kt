/*
 * Answers every path on a free loopback port with 200 and 1024 zero bytes; the server comes back
 * already started, and stopping it is the caller's job.
 */
package com.bririria.testing

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** A media host on this machine for the media stand-in: any file it is asked for, one kilobyte of it. */
fun startMediaHost(): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            ex.sendResponseHeaders(200, 1024)
            ex.responseBody.use { it.write(ByteArray(1024)) }
        }
        start()
    }
