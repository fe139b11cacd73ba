/*
 * Keeps one sha256 digest and one KiteWriter per thread, so the id hash is computed in chunks with
 * no new objects per event. Callers feed chunks with sha256Feed, then finish with sha256Of or
 * discard with sha256Abort. Because the digest state lives in a ThreadLocal, every chunk of one
 * hash must be fed on the same thread.
 */
package com.bririria.quartz.nip01Core.kite

import com.bririria.crypto.sha2.Sha256

/*
 * The streaming sha256 behind [KiteWriter.idHash]: each thread hashes into its own digest, which
 * chunks are fed to as the preimage is written.
 */

private val threadDigest = ThreadLocal.withInitial { Sha256() }

/**
 * There is one instance per thread, so two uses that overlap on the same thread share one writer.
 */
private val threadWriter = ThreadLocal.withInitial { KiteWriter() }

/** Feeds `buf[0, len)` to this thread's running hash; true once the bytes are taken. */
internal fun sha256Feed(
    buf: ByteArray,
    len: Int,
): Boolean {
    threadDigest.get().update(buf, 0, len)
    // Always true: the return value only lets callers chain the feed into a boolean expression.
    return true
}

/** Feeds the last `buf[0, len)` and returns the finished hash; the digest starts over. */
internal fun sha256Of(
    buf: ByteArray,
    len: Int,
): ByteArray {
    val digest = threadDigest.get()
    digest.update(buf, 0, len)
    return digest.digest()
}

/** Drops whatever this thread's running hash was fed. */
internal fun sha256Abort() {
    threadDigest.get().reset()
}

/** This thread's reusable writer. */
internal fun threadKiteWriter(): KiteWriter? = threadWriter.get()

/** Copies the ASCII characters `s[from, to)` into [dest] at [at], one byte each. */
internal fun copyAsciiInto(
    s: String,
    from: Int,
    to: Int,
    dest: ByteArray,
    at: Int,
) {
    var p = at
    // Writes exactly to - from bytes starting at at, with no bounds check beyond the array's own.
    // Each char keeps only its low 8 bits.
    for (k in from until to) dest[p++] = s[k].code.toByte()
}
