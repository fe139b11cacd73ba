// Stands in for a Blossom media server (BUD-01, BUD-02), so the program and the tests upload to a
// server on this machine. Blobs are kept in memory only. Start it alone with `main` below (port
// from BLOSSOM_PORT); see the README, "Stand-ins (stubs/)".
package com.bririria.stubs.blossom

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.verifyId
import com.bririria.quartz.nip01Core.crypto.verifySignature
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomUploadResult
import com.bririria.quartz.utils.TimeUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * A small Blossom server on [host]:[port] (0 picks a free one; [boundPort] tells which).
 * `PUT /upload` takes a blob when its `Authorization: Nostr …` event is a valid kind-24242 upload
 * authorization (id, signature, `t` = upload, an `x` tag equal to the body's sha256, an expiration
 * still ahead), keeps it by sha256 and answers its descriptor (201 new, 200 known);
 * `GET`/`HEAD /<sha256>[.ext]` serve it; `GET /list/<pubkey>` lists what that key uploaded.
 */
class LocalBlossom(
    port: Int = 0,
    private val host: String = "127.0.0.1",
    private val log: (String) -> Unit = ::println,
) {
    private class Blob(
        val bytes: ByteArray,
        val type: String,
        val uploaded: Long,
        val owners: MutableSet<String>,
    )

    private val blobs = ConcurrentHashMap<String, Blob>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0)

    val boundPort: Int get() = server.address.port

    val baseUrl: String get() = "http://$host:$boundPort"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): LocalBlossom = apply { server.start() }

    fun stop() = server.stop(0)

    /** The sha256 hashes held, for checks. */
    fun hashes(): Set<String> = blobs.keys.toSet()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        when {
            exchange.requestMethod == "PUT" && path == "upload" -> upload(exchange)
            exchange.requestMethod == "GET" && path.startsWith("list/") -> list(exchange, path.removePrefix("list/"))
            // Any method other than PUT, GET and HEAD gets 405 in this stub, so a DELETE
            // /<sha256>, which BUD-02 defines for removing a blob, is refused. No response here
            // carries the Access-Control-Allow-Origin header that BUD-01 asks servers to set on
            // every response.
            exchange.requestMethod == "GET" || exchange.requestMethod == "HEAD" -> serve(exchange, path.substringBefore('.'))
            else -> refuse(exchange, 405, "method not allowed")
        }
    }

    private fun upload(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val hash = sha256(body).toHexKey()
        val auth = BlossomAuthorizationEvent.fromAuthorizationHeader(exchange.requestHeaders.getFirst("Authorization"))
        val problem = auth?.let { problemOf(it, hash) } ?: "no Nostr authorization"
        if (problem.isNotEmpty()) {
            log("PUT /upload $hash refused: $problem")
            return refuse(exchange, 401, problem)
        }
        val known = blobs.containsKey(hash)
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        val blob = blobs.computeIfAbsent(hash) { Blob(body, type, TimeUtils.now(), ConcurrentHashMap.newKeySet()) }
        blob.owners.add(auth!!.pubKey)
        log("PUT /upload $hash (${body.size} bytes, $type) authorized by ${auth.pubKey}: ${if (known) "known" else "stored"}")
        answer(exchange, if (known) 200 else 201, descriptor(hash, blob).toJson())
    }

    /** Empty when [auth] allows uploading the blob [hash], else why not. */
    private fun problemOf(
        auth: Event,
        hash: String,
    ): String {
        val tags = auth.tags
        fun values(name: String) = tags.filter { it.size >= 2 && it[0] == name }.map { it[1] }
        return when {
            auth.kind != BlossomAuthorizationEvent.KIND -> "kind ${auth.kind} is no authorization"
            !auth.verifyId() || !auth.verifySignature() -> "bad signature"
            "upload" !in values("t") -> "not an upload authorization"
            hash !in values("x") -> "authorization is for another blob"
            (values("expiration").firstOrNull()?.toLongOrNull() ?: 0) <= TimeUtils.now() -> "authorization expired"
            auth.createdAt > TimeUtils.now() + 60 -> "authorization from the future"
            else -> ""
        }
    }

    private fun list(
        exchange: HttpExchange,
        pubkey: String,
    ) {
        val mine = blobs.filter { pubkey in it.value.owners }.map { descriptor(it.key, it.value) }.sortedByDescending { it.uploaded }
        log("GET /list/$pubkey: ${mine.size} blobs")
        answer(exchange, 200, "[" + mine.joinToString(",") { it.toJson() } + "]")
    }

    private fun serve(
        exchange: HttpExchange,
        hash: String,
    ) {
        val blob = blobs[hash.lowercase()] ?: return refuse(exchange, 404, "not found")
        exchange.responseHeaders.add("Content-Type", blob.type)
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.add("Content-Length", blob.bytes.size.toString())
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, blob.bytes.size.toLong())
            exchange.responseBody.write(blob.bytes)
        }
    }

    private fun descriptor(
        hash: String,
        blob: Blob,
    ) = BlossomUploadResult("$baseUrl/$hash.${extensionOf(blob.type)}", hash, blob.bytes.size.toLong(), blob.type, blob.uploaded)

    private fun extensionOf(type: String): String =
        mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif", "image/webp" to "webp", "video/mp4" to "mp4", "video/webm" to "webm", "video/quicktime" to "mov")[type] ?: "bin"

    private fun answer(
        exchange: HttpExchange,
        code: Int,
        json: String,
    ) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun refuse(
        exchange: HttpExchange,
        code: Int,
        reason: String,
    ) {
        exchange.responseHeaders.add("X-Reason", reason)
        exchange.sendResponseHeaders(code, -1)
    }
}

/** Starts a Blossom stand-in on the port named by BLOSSOM_PORT (default 3000) and keeps it running. */
fun main() {
    val port = System.getenv("BLOSSOM_PORT")?.toIntOrNull() ?: 3000
    val blossom = LocalBlossom(port).start()
    println("Blossom stand-in at ${blossom.baseUrl}")
    Thread.currentThread().join()
}
