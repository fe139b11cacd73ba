// Stands in for a map tile server (OpenStreetMap's slippy-map scheme, `/z/x/y.png`), so the geocache
// map runs against a server on this machine: every tile is a drawn placeholder (a plain shade with its
// border and its z/x/y), no map data. Start it alone with `main` below (port from TILES_PORT) and
// point AMETHYST_MAP_TILES at it; see the README, "Stand-ins (stubs/)".
package com.bririria.stubs.tiles

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/** A tile server on [host]:[port] (0 picks a free one; [boundPort] tells which) serving placeholder tiles. */
class LocalTiles(
    port: Int = 0,
    host: String = "127.0.0.1",
) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0)
    private val path = Regex("^/(\\d+)/(\\d+)/(\\d+)\\.png$")

    val boundPort: Int get() = server.address.port

    val baseUrl: String get() = "http://${server.address.hostString}:$boundPort"

    fun start(): LocalTiles {
        server.createContext("/") { exchange ->
            val match = path.matchEntire(exchange.requestURI.path)
            val (z, x, y) = match?.destructured?.toList()?.map { it.toInt() } ?: listOf(-1, -1, -1)
            // Zoom levels up to 22 get a tile here, while OpenStreetMap's standard layer stops at
            // zoom 19.
            if (match == null || z > 22 || x >= (1 shl z) || y >= (1 shl z)) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val png = tile(z, x, y)
                // Only a Content-Type header is sent, with no Cache-Control or Expires headers,
                // unlike OpenStreetMap's tile servers, which send caching headers with each tile.
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            exchange.close()
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun tile(
        z: Int,
        x: Int,
        y: Int,
    ): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = if ((x + y) % 2 == 0) Color(0xDDE8C8) else Color(0xCFE0F0)
            fillRect(0, 0, 256, 256)
            color = Color(0x9AA59A)
            drawRect(0, 0, 255, 255)
            font = Font(Font.SANS_SERIF, Font.PLAIN, 14)
            color = Color(0x4A554A)
            drawString("$z/$x/$y", 8, 20)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

fun main() {
    val port = System.getenv("TILES_PORT")?.toIntOrNull() ?: 8090
    val tiles = LocalTiles(port).start()
    println("Tile stand-in at ${tiles.baseUrl}")
    Thread.currentThread().join()
}
