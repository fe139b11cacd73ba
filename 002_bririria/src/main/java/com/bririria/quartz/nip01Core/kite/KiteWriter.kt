package com.bririria.quartz.nip01Core.kite

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.OptimizedSerializable
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toRelay.Command
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip46RemoteSigner.BunkerRequest
import com.bririria.quartz.nip46RemoteSigner.BunkerResponse
import com.bririria.quartz.nip46RemoteSigner.kite.bunkerRequest
import com.bririria.quartz.nip46RemoteSigner.kite.bunkerResponse
import com.bririria.quartz.nip59Giftwrap.rumors.Rumor

/**
 * Hand-rolled JSON writer used as the engine of Kite.
 *
 * KiteWriter builds JSON directly in a reused [StringBuilder] (text output) or
 * a reused growable [ByteArray] (the NIP-01 event-ID preimage as UTF-8). The
 * thread's writer is reused while it is free, so a call normally allocates
 * little more than the result.
 */
class KiteWriter {
    internal var sb = StringBuilder(INITIAL_CHARS)
    private var buf = ByteArray(INITIAL_BYTES)
    private var pos = 0
    private var hashing = false

    /**
     * True while an operation is writing. A KiteWriter is not re-entrant, so an
     * operation that finds the thread's writer in use gets a fresh one instead.
     */
    private var inUse = false

    private inline fun <T> writing(write: KiteWriter.() -> T): T {
        inUse = true
        try {
            return write()
        } finally {
            // inUse is released before the reset. The reset touches only this writer's own fields.
            inUse = false
            // Shed a buffer that has grown far past the usual size rather than
            // keeping it forever.
            if (sb.length > MAX_KEPT_CHARS) {
                sb = StringBuilder(INITIAL_CHARS)
            } else {
                // clear keeps the grown capacity, so the next call on this thread reuses it.
                sb.clear()
            }
            // A buffer at or below MAX_KEPT_BYTES is kept with its old bytes, which are
            // overwritten before they are read.
            if (buf.size > MAX_KEPT_BYTES) {
                buf = ByteArray(INITIAL_BYTES)
            }
            // buf is never zeroed. Resetting pos is enough because only buf[0, pos) is ever read.
            pos = 0
        }
    }

    private inline fun text(write: KiteWriter.() -> Unit): String =
        writing {
            write()
            // toString must run inside writing, because the finally block clears sb.
            sb.toString()
        }

    /**
     * Primitives that append straight to the builder.
     */
    internal fun raw(c: Char) {
        sb.append(c)
    }

    internal fun raw(s: String) {
        sb.append(s)
    }

    internal fun number(v: Long) {
        sb.append(v)
    }

    internal fun number(v: Int) {
        sb.append(v)
    }

    internal fun bool(v: Boolean) {
        sb.append(if (v) "true" else "false")
    }

    /**
     * Writes [s] as a JSON string literal.
     */
    internal fun string(s: String) {
        sb.append('"')
        stringBody(s)
        sb.append('"')
    }

    /**
     * Appends the body of a JSON string literal — everything between the
     * quotes — escaped, without delimiting it. A string with nothing to escape
     * is appended as is.
     */
    internal fun stringBody(s: String) {
        // The fast path scans s up to three times but appends it in one piece when no escaping is
        // needed.
        if (s.indexOf('"') < 0 && s.indexOf('\\') < 0 && hasNoControlChar(s)) {
            sb.append(s)
            return
        }
        escapedBody(s)
    }

    private fun escapedBody(s: String) {
        var start = 0
        for (k in s.indices) {
            val c = s[k]
            // Controls, quotes and backslashes are escaped; everything else
            // passes through.
            if (c < ' ' ||
                c == '"' ||
                c == '\\'
            ) {
                // The pending unescaped span is flushed before the escape, so untouched text is
                // copied in slices rather than one char at a time.
                if (k > start) sb.append(s, start, k)
                sb.append('\\')
                when (c) {
                    '\b' -> sb.append('b')
                    '\t' -> sb.append('t')
                    '\n' -> sb.append('n')
                    '\u000C' -> sb.append('f')
                    '\r' -> sb.append('r')
                    '"' -> sb.append('"')
                    '\\' -> sb.append('\\')
                    else -> sb.append("u00").append(HEX[c.code shr 4]).append(HEX[c.code and 0xf])
                }
                start = k + 1
            }
        }
        if (start < s.length) sb.append(s, start, s.length)
    }

    private var needsComma = false

    internal fun field(name: String) {
        // The first field after objectStart gets no comma, and every later one does.
        if (needsComma) sb.append(',') else needsComma = true
        // name is appended without escaping, so it must contain no quote, backslash or control
        // character.
        sb.append('"').append(name).append('"').append(':')
    }

    /**
     * Writes an object key by prefixing a single character to [name]. For keys
     * that are constant except for one leading character (a filter's `#x` tag
     * keys, `{'#', 'e'}` → `#e`), this avoids materializing the key as a
     * [String] in the caller.
     */
    internal fun fieldPrefixed(
        prefix: Char,
        name: String,
    ) {
        if (needsComma) sb.append(',') else needsComma = true
        sb.append('"').append(prefix)
        // Only name is escaped here; prefix is written as given.
        stringBody(name)
        sb.append('"').append(':')
    }

    internal fun objectStart() {
        sb.append('{')
        needsComma = false
    }

    internal fun objectEnd() {
        sb.append('}')
        // After a nested object ends, the enclosing object already has a field, so its next field
        // needs a comma.
        needsComma = true
    }

    internal fun strings(list: List<String>) {
        sb.append('[')
        for (k in list.indices) {
            if (k > 0) sb.append(',')
            string(list[k])
        }
        sb.append(']')
    }

    internal fun numbers(list: List<Int>) {
        sb.append('[')
        for (k in list.indices) {
            if (k > 0) sb.append(',')
            sb.append(list[k])
        }
        sb.append(']')
    }

    /**
     * Writes a tags matrix with zero per-element allocation — the raw
     * `Array<Array<String>>` is walked in place, never re-materialized as a
     * nested `List<List<String>>`.
     */
    internal fun tagArray(tags: Array<Array<String>>) {
        sb.append('[')
        for (t in tags.indices) {
            if (t > 0) sb.append(',')
            val tag = tags[t]
            sb.append('[')
            for (k in tag.indices) {
                if (k > 0) sb.append(',')
                string(tag[k])
            }
            sb.append(']')
        }
        sb.append(']')
    }

    /**
     * Writes a full event object in the order id, pubkey, created_at, kind,
     * tags, content, sig.
     */
    internal fun eventObject(
        id: String,
        pubKey: String,
        createdAt: Long,
        kind: Int,
        tags: Array<Array<String>>,
        content: String,
        sig: String,
    ) {
        sb.append("{\"id\":")
        string(id)
        sb.append(",\"pubkey\":")
        string(pubKey)
        sb.append(",\"created_at\":").append(createdAt)
        sb.append(",\"kind\":").append(kind)
        sb.append(",\"tags\":")
        tagArray(tags)
        sb.append(",\"content\":")
        string(content)
        sb.append(",\"sig\":")
        string(sig)
        sb.append('}')
        // Like objectEnd, this leaves needsComma set so that a following field is separated.
        needsComma = true
    }

    /**
     * Writes an [Event] from its fields.
     */
    internal fun eventObject(event: Event) {
        eventObject(event.id, event.pubKey, event.createdAt, event.kind, event.tags, event.content, event.sig)
    }

    /*
     * Byte path.
     *
     * Writes UTF-8 straight into the reused buffer, without going through
     * StringBuilder and String. Used for the NIP-01 event-ID preimage.
     */

    private fun grow(more: Int) {
        // While hashing, hand the buffered bytes to sha256 once they would pass
        // HASH_CHUNK, and start the buffer over.
        if (hashing && pos + more > HASH_CHUNK && pos > 0) {
            if (sha256Feed(buf, pos)) {
                pos = 0
            }
        }
        if (pos + more > buf.size) {
            // Growth at least doubles, e.g. size 1024, pos 1000, more 100 → 2048.
            buf = buf.copyOf(maxOf(buf.size * 2, pos + more))
        }
    }

    private fun byte_(c: Char) {
        grow(1)
        buf[pos++] = c.code.toByte()
    }

    private fun number8(value: Long) {
        // A Long needs at most 20 bytes: a sign plus 19 digits, or the 20 characters of LONG_MIN.
        // All writes below can therefore skip bounds checks.
        grow(20)
        var v = value
        if (v < 0) {
            if (v == Long.MIN_VALUE) {
                for (i in LONG_MIN.indices) buf[pos++] = LONG_MIN[i].code.toByte()
                return
            }
            buf[pos++] = '-'.code.toByte()
            v = -v
        }
        var digits = 1
        var x = v
        while (x >= 10) {
            x /= 10
            digits++
        }
        // pos jumps past all the digits first, then they are filled backward from the end, e.g.
        // 305 → digits 3, written '5', '0', '3'.
        var p = pos + digits
        pos = p
        // The do-while makes 0 produce "0" rather than nothing.
        do {
            buf[--p] = ('0' + (v % 10).toInt()).code.toByte()
            v /= 10
        } while (v != 0L)
    }

    private fun string8(s: String) {
        byte_('"')
        val n = s.length
        var k = 0
        while (k < n) {
            // A run of plain ASCII goes in as one grow and copy.
            val start = k
            while (k < n && isPlainAscii(s[k])) k++
            if (k > start) asciiRun8(s, start, k)
            // The escape or multibyte writer returns the next index, which is two past k for a
            // surrogate pair.
            if (k < n) k = escapedChar8(s, k)
        }
        byte_('"')
    }

    /**
     * Copies the plain ASCII run `s[start, end)`. While hashing, it goes in
     * chunks of at most [HASH_CHUNK] so that [grow] can feed sha256 between them.
     */
    private fun asciiRun8(
        s: String,
        start: Int,
        end: Int,
    ) {
        var from = start
        while (from < end) {
            // While hashing, a run is capped at HASH_CHUNK so each grow can feed what is buffered
            // and restart at pos 0. The buffer then never has to hold much more than one chunk,
            // however long the content is.
            val len = if (hashing) minOf(end - from, HASH_CHUNK) else end - from
            grow(len)
            // Short runs are copied byte by byte.
            if (len >= BULK_COPY_MIN) {
                // copyAsciiInto is used only for runs long enough to be worth the call. grow has
                // already made room for len bytes.
                copyAsciiInto(s, from, from + len, buf, pos)
                pos += len
            } else {
                val o = buf
                var p = pos
                for (k in from..<(from + len)) o[p++] = s[k].code.toByte()
                pos = p
            }
            from += len
        }
    }

    /**
     * Writes the character at [k], which needs escaping or UTF-8 encoding. The
     * grow is enough for the longest output this writes (`\uXXXX`, six bytes),
     * which is what lets every byte below go in unchecked.
     *
     * @return the index to continue scanning from
     */
    private fun escapedChar8(
        s: String,
        k: Int,
    ): Int {
        grow(6)
        val o = buf
        var p = pos
        var next = k + 1
        val c = s[k]
        val code = c.code
        if (code < 0x80) {
            o[p++] = BACKSLASH
            when (c) {
                '\b' -> o[p++] = 'b'.code.toByte()
                '\t' -> o[p++] = 't'.code.toByte()
                '\n' -> o[p++] = 'n'.code.toByte()
                '\u000C' -> o[p++] = 'f'.code.toByte()
                '\r' -> o[p++] = 'r'.code.toByte()
                '"' -> o[p++] = '"'.code.toByte()
                '\\' -> o[p++] = BACKSLASH
                else -> {
                    // The remaining control characters, as \u00XX.
                    o[p++] = 'u'.code.toByte()
                    o[p++] = '0'.code.toByte()
                    o[p++] = '0'.code.toByte()
                    o[p++] = HEX[code shr 4].code.toByte()
                    o[p++] = HEX[code and 0xf].code.toByte()
                }
            }
        } else if (code < 0x800) {
            // Two-byte UTF-8.
            o[p++] = (0xC0 or (code shr 6)).toByte()
            o[p++] = (0x80 or (code and 0x3F)).toByte()
        } else if (c.isSurrogate()) {
            if (c.isHighSurrogate() && next < s.length && s[next].isLowSurrogate()) {
                // A surrogate pair becomes one code point, e.g. D83D DE00 → 0x10000 + (0x3D shl
                // 10) + 0x200 = 0x1F600. next moves past the low surrogate, so the caller resumes
                // after both chars.
                val cp = 0x10000 + ((code - 0xD800) shl 10) + (s[next++].code - 0xDC00)
                o[p++] = (0xF0 or (cp shr 18)).toByte()
                o[p++] = (0x80 or ((cp shr 12) and 0x3F)).toByte()
                o[p++] = (0x80 or ((cp shr 6) and 0x3F)).toByte()
                o[p++] = (0x80 or (cp and 0x3F)).toByte()
            } else {
                // A lone surrogate has no UTF-8 form, so it is written as \uXXXX.
                o[p++] = BACKSLASH
                o[p++] = 'u'.code.toByte()
                o[p++] = HEX[(code shr 12) and 0xf].code.toByte()
                o[p++] = HEX[(code shr 8) and 0xf].code.toByte()
                o[p++] = HEX[(code shr 4) and 0xf].code.toByte()
                o[p++] = HEX[code and 0xf].code.toByte()
            }
        } else {
            // Reached only for non-surrogates from U+0800 to U+FFFF, which need three bytes.
            o[p++] = (0xE0 or (code shr 12)).toByte()
            o[p++] = (0x80 or ((code shr 6) and 0x3F)).toByte()
            o[p++] = (0x80 or (code and 0x3F)).toByte()
        }
        pos = p
        return next
    }

    // Writes `[0,<pubkey>,<created_at>,<kind>,<tags>,<content>]` as UTF-8 bytes.
    private fun idPreimage(
        pubKey: String,
        createdAt: Long,
        kind: Int,
        tags: Array<Array<String>>,
        content: String,
    ) {
        byte_('[')
        // The NIP-01 id preimage starts with the literal 0.
        byte_('0')
        byte_(',')
        string8(pubKey)
        byte_(',')
        number8(createdAt)
        byte_(',')
        number8(kind.toLong())
        byte_(',')
        byte_('[')
        for (t in tags.indices) {
            if (t > 0) byte_(',')
            val tag = tags[t]
            byte_('[')
            for (k in tag.indices) {
                if (k > 0) byte_(',')
                string8(tag[k])
            }
            byte_(']')
        }
        byte_(']')
        byte_(',')
        string8(content)
        byte_(']')
    }

    companion object {
        fun toJson(event: Event): String = acquire().text { eventObject(event) }

        fun toJson(
            id: String,
            pubKey: String,
            createdAt: Long,
            kind: Int,
            tags: Array<Array<String>>,
            content: String,
            sig: String,
        ): String = acquire().text { eventObject(id, pubKey, createdAt, kind, tags, content, sig) }

        fun toJson(tags: Array<Array<String>>): String = acquire().text { tagArray(tags) }

        fun toJson(rumor: Rumor): String = acquire().text { rumor(rumor) }

        fun toJson(template: EventTemplate<*>): String =
            acquire().text {
                sb.append("{\"created_at\":").append(template.createdAt)
                sb.append(",\"kind\":").append(template.kind)
                sb.append(",\"tags\":")
                tagArray(template.tags)
                sb.append(",\"content\":")
                string(template.content)
                sb.append('}')
            }

        fun toJson(request: BunkerRequest): String = acquire().text { bunkerRequest(request) }

        fun toJson(response: BunkerResponse): String = acquire().text { bunkerResponse(response) }

        /**
         * Runs [write] against a free writer and returns the resulting JSON string.
         */
        internal fun write(write: KiteWriter.() -> Unit): String = acquire().text(write)

        fun toPrettyJson(event: Event): String = KitePretty.format(toJson(event))

        fun toPrettyJson(template: EventTemplate<*>): String = KitePretty.format(toJson(template))

        fun toJson(filter: Filter): String = acquire().text { filter(filter) }

        /**
         * Returns the wire JSON for [message], or null when Kite has no serializer for it.
         */
        fun toJsonOrNull(message: Message): String? {
            val writer = acquire()
            return writer.writing {
                // The string is taken while the writer is still held. A false from message means
                // no serializer, and whatever was partly written is cleared by writing.
                if (writer.message(message)) writer.sb.toString() else null
            }
        }

        /**
         * Returns the wire JSON for [command], or null when Kite has no
         * serializer for it.
         */
        fun toJsonOrNull(command: Command): String? {
            val writer = acquire()
            return writer.writing {
                if (writer.command(command)) writer.sb.toString() else null
            }
        }

        /**
         * Serializes any type Kite handles.
         *
         * Returns null for a type Kite does not handle, so callers can fall
         * back to another serializer.
         */
        fun toJsonOrNull(value: OptimizedSerializable): String? =
            when (value) {
                is Event -> toJson(value)
                is Filter -> toJson(value)
                is Rumor -> toJson(value)
                is EventTemplate<*> -> toJson(value)
                is BunkerRequest -> toJson(value)
                is BunkerResponse -> toJson(value)
                is Message -> toJsonOrNull(value)
                is Command -> toJsonOrNull(value)
                else -> null
            }

        /**
         * The NIP-01 preimage as text — `[0,<pubkey>,<created_at>,<kind>,<tags>,<content>]`.
         */
        fun idPreimageJson(
            pubKey: String,
            createdAt: Long,
            kind: Int,
            tags: Array<Array<String>>,
            content: String,
        ): String =
            acquire().text {
                // This has the same layout as idPreimage but is built as text through the escaping
                // used by string.
                sb.append("[0,")
                string(pubKey)
                sb.append(',').append(createdAt).append(',').append(kind).append(',')
                tagArray(tags)
                sb.append(',')
                string(content)
                sb.append(']')
            }

        /**
         * The preimage as UTF-8 bytes, written without building a String.
         */
        fun idPreimageBytes(
            pubKey: String,
            createdAt: Long,
            kind: Int,
            tags: Array<Array<String>>,
            content: String,
        ): ByteArray =
            acquire().writing {
                idPreimage(pubKey, createdAt, kind, tags, content)
                // The copy is required because buf is reused by the next call. Its length is
                // exactly the bytes written.
                buf.copyOf(pos)
            }

        /**
         * Hashes the id preimage with sha256 as it is written, feeding it in
         * chunks rather than holding the whole preimage.
         */
        fun idHash(
            pubKey: String,
            createdAt: Long,
            kind: Int,
            tags: Array<Array<String>>,
            content: String,
        ): ByteArray =
            acquire().writing {
                // This is set only after acquire, so grow feeds sha256 only for this writer and
                // only inside this call.
                hashing = true
                try {
                    idPreimage(pubKey, createdAt, kind, tags, content)
                    // The bytes still buffered, buf[0, pos), are passed last, after any chunks
                    // grow already fed.
                    sha256Of(buf, pos)
                } catch (e: Throwable) {
                    // Drop the partially fed hash before rethrowing.
                    sha256Abort()
                    throw e
                } finally {
                    // Resetting here keeps later byte-path calls on this reused writer, such as
                    // idPreimageBytes, from feeding sha256.
                    hashing = false
                }
            }

        /**
         * This thread's writer when it is free, a fresh one when it is in use.
         */
        private fun acquire(): KiteWriter {
            val local = threadKiteWriter()
            // A nested call on the same thread, made while an outer write holds the writer, gets a
            // fresh one. That writer is not stored and is dropped after use.
            if (local != null && !local.inUse) return local
            return KiteWriter()
        }

        /**
         * Starting sizes and the point above which a grown buffer is discarded
         * rather than retained.
         */
        private const val INITIAL_CHARS = 1024
        private const val INITIAL_BYTES = 1024
        private const val MAX_KEPT_CHARS = 16 * 1024
        /**
         * The byte buffer may keep up to 32 KiB. That exceeds HASH_CHUNK, so a buffer grown while
         * hashing is retained.
         */
        private const val MAX_KEPT_BYTES = 32 * 1024

        /**
         * While hashing, the largest amount buffered before it is fed to sha256.
         */
        private const val HASH_CHUNK = 16 * 1024
        private const val HEX = "0123456789abcdef"

        // Long.MIN_VALUE cannot be negated, so it gets its own constant.
        private const val LONG_MIN = "-9223372036854775808"
        private const val BACKSLASH: Byte = 92

        /**
         * The shortest run copied in bulk; shorter runs go through a plain loop.
         */
        private const val BULK_COPY_MIN = 16

        /**
         * Whether [c] is written verbatim by the byte path: printable ASCII
         * (U+0020..U+007F) other than quote and backslash.
         */
        private fun isPlainAscii(c: Char): Boolean = (c.code - 0x20) in 0..0x5F && c != '"' && c != '\\'

        /**
         * True when [s] contains no character below U+0020.
         */
        private fun hasNoControlChar(s: String): Boolean {
            for (k in s.indices) if (s[k] < ' ') return false
            return true
        }
    }
}
