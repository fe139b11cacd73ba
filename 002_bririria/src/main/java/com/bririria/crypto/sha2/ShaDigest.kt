package com.bririria.crypto.sha2

import kotlin.math.min

/**
 * Incremental MD-Strengthening Merkle-Damgård hash shared by the SHA digests.
 *
 * The streaming buffer, the padding and the length encoding live here once;
 * each subclass supplies its block compression, its hash state and the
 * writing of that state as the digest.
 *
 * Reuse a digest across messages by calling [reset], or rely on
 * [digestInto] / [digest], which reset it after finishing.
 */
sealed class ShaDigest(
    /** block size, in bytes. */
    val blockSize: Int,
    /** digest size, in bytes. */
    val digestSize: Int,
    /** size of the message-length field appended by the padding, in bytes (8 or 16). */
    private val lengthSize: Int,
) {
    /** Streaming buffer; flushed in place (block by block or once, in [digestInto]). */
    private val buffer: ByteArray = ByteArray(blockSize)

    /** number of valid bytes currently in [buffer] (0 ≤ bufferLength < blockSize). */
    private var bufferLength: Int = 0

    /** Total byte count, current session only (resets in [reset]). */
    private var byteCount: Long = 0L

    /** Create a fresh digest of this variant with initial state. */
    abstract fun newInstance(): ShaDigest

    /** Reset the hash state to this variant's initial values. */
    protected abstract fun resetState()

    /** Copy the hash-state working values from [other] (same variant). */
    protected abstract fun copyStateFrom(other: ShaDigest)

    /** Compress one block from [block] starting at byte offset [offset]. */
    protected abstract fun compress(block: ByteArray, offset: Int)

    /** Write the digest words in big-endian order into [out] starting at [offset]. */
    protected abstract fun writeState(out: ByteArray, offset: Int)

    /** Feed a single byte. */
    fun update(b: Byte) {
        buffer[bufferLength++] = b
        ++byteCount
        if (bufferLength == blockSize) {
            compress(buffer, 0)
            bufferLength = 0
        }
    }

    /**
     * Feed [length] bytes from [input] starting at [offset].
     *
     * Partial blocks buffer inside the digest; full blocks drain directly
     * from [input] without a per-block staging copy.
     */
    fun update(input: ByteArray, offset: Int = 0, length: Int = input.size - offset) {
        // Validated before byteCount changes, so a bad range leaves the state untouched.
        require(offset >= 0 && length >= 0 && length <= input.size - offset) {
            "range [$offset, $offset + $length) is outside an array of ${input.size}"
        }
        byteCount += length.toLong()
        var i = offset
        var remaining = length
        // 1) Top up the in-flight partial buffer; flush exactly one block.
        if (bufferLength > 0) {
            val take = min(remaining, blockSize - bufferLength)
            input.copyInto(buffer, bufferLength, i, i + take)
            bufferLength += take
            i += take
            remaining -= take
            // The block is still partial, so nothing is compressed yet; the count was already
            // added above.
            if (bufferLength < blockSize) return
            compress(buffer, 0)
            bufferLength = 0
        }
        // 2) Drain full blocks directly from the caller's array.
        while (remaining >= blockSize) {
            // Reads blockSize bytes from input at i; the loop condition keeps this inside the
            // range.
            compress(input, i)
            i += blockSize
            remaining -= blockSize
        }
        // 3) Stage the tail in the partial buffer for the next call.
        if (remaining > 0) {
            input.copyInto(buffer, 0, i, i + remaining)
            bufferLength = remaining
        }
    }

    /**
     * Finalize and write the digest into [out] starting at [offset].
     *
     * The streaming state is reset in-place; the digest can be reused by
     * calling its [update] / [digestInto] again — no second allocation.
     */
    fun digestInto(out: ByteArray, offset: Int = 0) {
        // Checked before the padding changes anything, so a short output array leaves the digest
        // state intact.
        require(offset >= 0 && digestSize <= out.size - offset) {
            "no room for a $digestSize-byte digest"
        }
        // Bit length is byteCount × 8: the low half wraps modulo 2^64 and the high half keeps the
        // 3 bits shifted out, so byteCount = 2^61 gives lo 0 and hi 1.
        val bitLenLo = byteCount shl 3
        val bitLenHi = byteCount ushr 61
        // Padding: 0x80, zeros up to length field, then the length field.
        buffer[bufferLength++] = 0x80.toByte()
        // The 0x80 byte plus the length field must fit in one block; with 64-byte blocks and an
        // 8-byte field, 55 buffered bytes fit, but 56 need a second block.
        if (bufferLength > blockSize - lengthSize) {
            // Length field won't fit in this block — finish it, then append
            // a fresh block for the length field.
            buffer.fill(0, bufferLength, blockSize)
            compress(buffer, 0)
            bufferLength = 0
        }
        buffer.fill(0, bufferLength, blockSize)
        // Big-endian 64-bit low half of the length occupies the LAST 8 bytes of the block.
        for (k in 0 until 8) {
            buffer[blockSize - 1 - k] = (bitLenLo ushr (8 * k)).toByte()
        }
        // A 16-byte length field also carries the high half, just before the low half.
        if (lengthSize == 16) {
            for (k in 0 until 8) {
                // The high half fills bytes blockSize-16 to blockSize-9, so the whole 16-byte
                // field is big-endian.
                buffer[blockSize - 9 - k] = (bitLenHi ushr (8 * k)).toByte()
            }
        }
        compress(buffer, 0)
        writeState(out, offset)
        // Reset for reuse.
        reset()
    }

    /** Convenience overload returning a fresh [ByteArray] of [digestSize] bytes. */
    fun digest(): ByteArray = ByteArray(digestSize).also { digestInto(it) }

    /** Reset to the initial state — discard everything fed so far. */
    fun reset() {
        resetState()
        buffer.fill(0)
        bufferLength = 0
        byteCount = 0L
    }

    /** Overwrite this digest's hash state from [other] (same variant). */
    fun copyFrom(other: ShaDigest) {
        // Exact runtime classes must match, because state layout and block size differ per
        // variant.
        require(javaClass == other.javaClass) {
            "cannot copy a ${other::class.simpleName} into a ${this::class.simpleName}"
        }
        copyStateFrom(other)
        // The partial block must come along, or the copy would lose unhashed bytes.
        other.buffer.copyInto(buffer)
        bufferLength = other.bufferLength
        byteCount = other.byteCount
    }
}
