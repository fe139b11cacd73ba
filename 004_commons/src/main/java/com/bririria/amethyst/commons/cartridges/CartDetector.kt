/*
 * Decides whether an image URL points to a PNG of one fixed size. A declared dimension tag decides
 * first; otherwise a ranged download of the PNG header does. Results go into a concurrent map by
 * URL, so later calls and known answer without the network. A failed download is not stored.
 */
package com.bririria.amethyst.commons.cartridges

import com.bririria.amethyst.commons.service.RoleBasedHttpClientBuilder
import com.bririria.quartz.nip94FileMetadata.tags.DimensionTag
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Tells a picture that is a game cartridge: a PNG of [WIDTH] x [HEIGHT] pixels. A declared size
 * answers at once; otherwise the picture's first bytes (signature and IHDR) are read. Answers are
 * kept per URL.
 */
object CartDetector {
    const val WIDTH = 160
    const val HEIGHT = 205
    /**
     * PNG layout: 8 signature bytes, a 4-byte length, a 4-byte type, then 4 bytes of width and 4
     * of height.
     */
    private const val HEADER_BYTES = 24

    private val answers = ConcurrentHashMap<String, Boolean>()

    /** The answer already found for [url], or null when it was never probed. */
    fun known(url: String): Boolean? = answers[url]

    /** Whether [url] holds a cartridge; an unreachable picture is none, and is asked again next time. */
    suspend fun hasCartShape(
        url: String,
        dim: DimensionTag?,
        httpClientBuilder: RoleBasedHttpClientBuilder,
    ): Boolean {
        answers[url]?.let { return it }
        // A declared size that differs rules the picture out, and that answer is kept. A matching
        // size still needs the header check.
        if (dim != null && (dim.width != WIDTH || dim.height != HEIGHT)) return false.also { answers[url] = it }
        val head = withContext(Dispatchers.IO) {
            try {
                // Asks only for the first 24 bytes. readNBytes stops at 24 even if the server
                // ignores Range and sends the whole file.
                val request = Request.Builder().url(url).header("Range", "bytes=0-${HEADER_BYTES - 1}").build()
                httpClientBuilder.okHttpClientForImage(url).newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body.byteStream().readNBytes(HEADER_BYTES) else null
                }
            } catch (e: Exception) {
                null
            }
        } ?: return false
        // Only an answer from a header that was read gets cached; every failure above returned
        // false without storing it.
        return hasCartHeader(head).also { answers[url] = it }
    }

    /** A PNG signature, then an IHDR chunk of the cartridge's size. */
    fun hasCartHeader(bytes: ByteArray): Boolean {
        if (bytes.size < HEADER_BYTES || !bytes.copyOf(8).contentEquals(PNG_SIGNATURE)) return false
        // Bytes 12 to 15 are the type of the first chunk, which PNG requires to be IHDR.
        if (bytes.decodeToString(12, 16) != "IHDR") return false
        return int32(bytes, 16) == WIDTH && int32(bytes, 20) == HEIGHT
    }

    /**
     * Reads big-endian: bytes 00 00 00 A0 give 160.
     */
    private fun int32(b: ByteArray, o: Int): Int = (0 until 4).fold(0) { acc, i -> (acc shl 8) or (b[o + i].toInt() and 0xFF) }

    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
}
