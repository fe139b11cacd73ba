package com.bririria.amethyst.commons.napplet.fs

import com.bririria.amethyst.commons.napplet.protocol.NappletRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletResponse
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-WebView engine for the napplet filesystem. Holds the virtual
 * `/picked/...` tree of paths that the [NappletFilePort] has handed the napplet,
 * and enforces all path/permission/bound/consent policy centrally before a
 * request is forwarded to the port. No I/O happens here beyond the port's
 * handle-keyed primitives.
 *
 * Errors are returned as closed [NappletResponse.FsFailure] codes, never as
 * exceptions; cancellation is rethrown.
 */
class NappletFsSession(
    private val port: NappletFilePort,
    private val nowMillis: () -> Long = { TimeUtils.nowMillis() },
) {
    /** One tree entry: a picked or save-target file; a save target is absent until first written. */
    private class Entry(
        val path: String,
        val handle: String,
        val permissions: Set<NappletFsPermission>,
        var present: Boolean,
    )

    private val lock = Mutex()
    private val entries = LinkedHashMap<String, Entry>()

    /** Serializes the picker surface so a napplet can never stack dialogs. */
    private val pickLock = Mutex()

    /** Consecutive dismissals since the last pick (resets on success). */
    private var dismissals = 0

    /** Deadline (per [nowMillis]) before which a new pick is refused. */
    private var quietUntil = 0L

    // close() sets this without the lock, so requests already holding the lock still see it.
    @Volatile
    private var closed = false

    /** Execute one parsed FS request, returning a closed response. */
    suspend fun execute(request: NappletRequest.Fs): NappletResponse =
        try {
            if (closed) {
                // A closed session answers not-found rather than a distinct code.
                fail("not-found")
            } else {
                when (request) {
                    is NappletRequest.FsInfo -> info()
                    is NappletRequest.FsPick -> pick(request)
                    is NappletRequest.FsStat -> stat(request.path)
                    is NappletRequest.FsList -> list(request.path)
                    is NappletRequest.FsRead -> read(request)
                    is NappletRequest.FsWrite -> write(request)
                    // Not supported by this session.
                    is NappletRequest.FsMkdir,
                    is NappletRequest.FsRemove,
                    is NappletRequest.FsMove,
                    is NappletRequest.FsWatch,
                    -> fail("unsupported")
                    is NappletRequest.FsUnwatch -> NappletResponse.Done
                }
            }
        } catch (cause: CancellationException) {
            // This must come before the catch-all, or a cancelled coroutine would be reported as
            // io-error and keep running.
            throw cause
        } catch (cause: NappletFsException) {
            fail(cause.code)
        } catch (cause: Exception) {
            // Opaque port failure: map to the closed set without echoing detail.
            fail("io-error")
        }

    /** Drops held handles on teardown. */
    fun close() {
        closed = true
        // Best-effort cleanup without suspending.
        if (lock.tryLock()) {
            try {
                entries.clear()
            } finally {
                lock.unlock()
            }
        }
    }

    private suspend fun info(): NappletResponse =
        lock.withLock {
            // The advertised root carries the union of every entry's permissions, and no root
            // appears before anything is picked.
            val granted = entries.values.flatMapTo(LinkedHashSet()) { it.permissions }
            val roots =
                if (granted.isEmpty()) {
                    emptyList()
                } else {
                    listOf(
                        NappletResponse.FsRoot(
                            path = "/picked",
                            name = ROOT_NAME,
                            permissions = NappletFsPermission.entries.filter { it in granted }.map { it.wire },
                        ),
                    )
                }
            NappletResponse.FsInfoResult(roots, MAX_READ_BYTES, MAX_WRITE_BYTES)
        }

    private suspend fun pick(request: NappletRequest.FsPick): NappletResponse {
        if (request.kind == NappletRequest.FsPickKind.DIRECTORY) return fail("unsupported")
        // A concurrent pick fails at once with conflict instead of queuing a second dialog.
        if (!pickLock.tryLock()) return fail("conflict")
        try {
            if (nowMillis() < quietUntil) return fail("policy-denied")
            // The tree lock is held only for this read, so other requests still run while the
            // picker is open.
            val size = lock.withLock { entries.size }
            if (size >= MAX_ENTRIES) return fail("quota-exceeded")

            val asked =
                request.options.permissions
                    ?.mapNotNull { NappletFsPermission.fromWire(it) }
                    ?.toSet()

            val save = request.kind == NappletRequest.FsPickKind.SAVE_FILE
            val picked =
                if (save) {
                    port.pickSave(request.options)?.let { listOf(it) }
                } else {
                    port.pickOpen(request.options, request.kind == NappletRequest.FsPickKind.FILES)
                }
            if (picked.isNullOrEmpty()) {
                noteDismissed()
                return fail("cancelled")
            }
            dismissals = 0
            quietUntil = 0L

            return lock.withLock {
                val room = MAX_ENTRIES - entries.size
                // The count is checked again here because the earlier check released the lock
                // before the dialog was shown.
                if (room <= 0) return fail("quota-exceeded")
                // A single-file pick keeps only the first result; a multi-file pick is trimmed to
                // the remaining room, e.g. 5 picked with room 3 keeps 3.
                val chosen = picked.take(if (request.kind == NappletRequest.FsPickKind.FILE) 1 else room)
                val shown =
                    chosen.map { file ->
                        val grant: Set<NappletFsPermission> =
                            when {
                                save -> {
                                    // A save target gets no READ, so the napplet can write it but
                                    // never read it back.
                                    setOf(NappletFsPermission.WRITE, NappletFsPermission.CREATE)
                                }

                                // WRITE is granted only when the napplet asked for it and the port
                                // reports the file writable; a null request grants READ only.
                                asked != null && NappletFsPermission.WRITE in asked && file.writable -> {
                                    setOf(NappletFsPermission.READ, NappletFsPermission.WRITE)
                                }

                                else -> {
                                    setOf(NappletFsPermission.READ)
                                }
                            }
                        val path = NappletFsPaths.pickedPath(file.name, entries.keys)
                        // A save target starts absent, so stat, list and read report not-found
                        // until the first write.
                        entries[path] = Entry(path = path, handle = file.handle, permissions = grant, present = !save)
                        NappletResponse.FsEntry(
                            path = path,
                            name = NappletFsPaths.nameOf(path),
                            permissions = grant.wires(),
                            // No up-front size for a save target.
                            size = if (save) null else file.size,
                        )
                    }
                NappletResponse.FsPicked(shown)
            }
        } finally {
            pickLock.unlock()
        }
    }

    private suspend fun stat(path: String): NappletResponse =
        lock.withLock {
            val entry = find(path) // throws invalid-path / not-found
            if (!entry.present) return fail("not-found")
            // Ask the port for the live length (it may have grown through appends).
            val liveSize = port.size(entry.handle)
            NappletResponse.FsMetadata(
                NappletResponse.FsEntry(
                    path = entry.path,
                    name = NappletFsPaths.nameOf(entry.path),
                    permissions = entry.permissions.wires(),
                    size = liveSize,
                ),
            )
        }

    private suspend fun list(path: String): NappletResponse =
        lock.withLock {
            // The virtual tree is flat: a file is not a directory, and any
            // other path is absent.
            val entry = find(path)
            // The tree is flat, so listing never succeeds.
            fail(if (entry.present) "not-a-directory" else "not-found")
        }

    private suspend fun read(request: NappletRequest.FsRead): NappletResponse {
        val offset = request.offset ?: 0L
        // An omitted length asks for the full per-read bound.
        val length = request.length ?: MAX_READ_BYTES.toLong()
        if (offset < 0 || length < 0) return fail("invalid-data")
        // Both bounds are checked before taking the lock, so a rejected read never touches the
        // port.
        if (length > MAX_READ_BYTES) return fail("too-large")
        return lock.withLock {
            val entry = find(request.path) // invalid-path / not-found
            if (!entry.present) return fail("not-found")
            if (NappletFsPermission.READ !in entry.permissions) return fail("permission-denied")
            val chunk = port.read(entry.handle, offset, length.toInt()) ?: throw NappletFsException("not-found")
            val bytes = chunk.bytes
            val size = chunk.size
            // Enforce the requested bound even if the port over-returns.
            if (bytes.size > length) throw NappletFsException("io-error")
            val eof =
                if (size != null) {
                    // With a known size, e.g. offset 100 plus 28 bytes against size 128 marks eof;
                    // without one, only a short read marks eof.
                    offset + bytes.size >= size
                } else {
                    bytes.size < length
                }
            NappletResponse.FsReadResult(bytes = bytes, offset = offset, eof = eof, size = size)
        }
    }

    private suspend fun write(request: NappletRequest.FsWrite): NappletResponse {
        val data = decodeCanonical(request.data) ?: return fail("invalid-data")
        if (data.size > MAX_WRITE_BYTES) return fail("too-large")
        // Only replace, append and patch are accepted; any other mode is unsupported.
        val mode: NappletFsWriteMode =
            when (request.mode ?: "replace") {
                "replace" -> {
                    // Replace and append reject an explicit offset instead of ignoring it.
                    if (request.offset != null) return fail("invalid-data")
                    NappletFsWriteMode.Replace
                }

                "append" -> {
                    if (request.offset != null) return fail("invalid-data")
                    NappletFsWriteMode.Append
                }

                "patch" -> {
                    val at = request.offset ?: return fail("invalid-data")
                    if (at < 0) return fail("invalid-data")
                    NappletFsWriteMode.Patch(at)
                }

                else -> {
                    return fail("unsupported")
                }
            }
        // Revision-pinned writes are not supported.
        if (request.ifRevision != null) return fail("unsupported")
        return lock.withLock {
            val entry = find(request.path) // invalid-path / not-found
            if (entry.present) {
                // ifAbsent on a file that already exists is a conflict, not an overwrite.
                if (request.ifAbsent == true) return fail("conflict")
                if (NappletFsPermission.WRITE !in entry.permissions) return fail("permission-denied")
                val size = port.write(entry.handle, data, mode)
                NappletResponse.FsWritten(bytesWritten = data.size, size = size)
            } else {
                // Only an explicit create of a fresh save target may bring a
                // path into the namespace; the path/name alone grants nothing.
                if (NappletFsPermission.CREATE !in entry.permissions) return fail("permission-denied")
                // A patch must target the start of an empty file, i.e. offset 0.
                if (mode is NappletFsWriteMode.Patch && mode.offset > 0) return fail("not-found")
                // The first write to a save target always replaces, so append, or a patch at 0, on
                // an absent file just creates its content.
                val size = port.write(entry.handle, data, NappletFsWriteMode.Replace)
                entry.present = true
                NappletResponse.FsWritten(bytesWritten = data.size, size = size)
            }
        }
    }

    /** Resolve a path to a tree entry, failing `invalid-path` / `not-found`. */
    private fun find(path: String): Entry {
        if (!NappletFsPaths.isValid(path)) throw NappletFsException("invalid-path")
        // A closed session resolves nothing.
        if (closed) throw NappletFsException("not-found")
        return entries[path] ?: throw NappletFsException("not-found")
    }

    private fun noteDismissed() {
        dismissals += 1
        if (dismissals >= 2) {
            // The shift is capped at 6 so the shift never grows with the dismissal count; a single
            // dismissal sets no wait.
            val shift = (dismissals - 2).coerceAtMost(6)
            // Worked values: 2 dismissals wait 3,000 ms, 3 wait 6,000, 4 wait 12,000, 5 wait
            // 24,000, 6 wait 48,000, and 7 or more compute 96,000 or 192,000 but are capped at
            // 60,000.
            val wait = (DISMISS_BACKOFF_MS shl shift).coerceAtMost(MAX_DISMISS_BACKOFF_MS)
            quietUntil = nowMillis() + wait
        }
    }

    // Wire order follows the enum declaration, not the set's iteration order.
    private fun Set<NappletFsPermission>.wires(): List<String> = NappletFsPermission.entries.filter { it in this }.map { it.wire }

    private fun fail(code: String): NappletResponse.FsFailure = NappletResponse.FsFailure(code)

    companion object {
        /** Per-read bound the host enforces. */
        const val MAX_READ_BYTES = 131072

        /** Per-write bound. */
        const val MAX_WRITE_BYTES = 131072

        /** Quota on the picked namespace. */
        const val MAX_ENTRIES = 256

        /** Dismissal rate limiting: repeated dismissals back off further picks. */
        const val DISMISS_BACKOFF_MS = 3_000L
        const val MAX_DISMISS_BACKOFF_MS = 60_000L

        /** The synthetic picked-files namespace label. */
        const val ROOT_NAME = "Picked files"

        /**
         * Decode STD base64 and accept it only if canonical, i.e. re-encoding
         * the bytes yields the same text. `null` means invalid-data.
         */
        fun decodeCanonical(text: String): ByteArray? {
            // Empty text is a valid zero-byte payload, so an empty write is allowed.
            if (text.isEmpty()) return ByteArray(0)
            // Unpadded or truncated text is refused before decoding.
            if (text.length % 4 != 0) return null
            val bytes =
                try {
                    Base64.Default.decode(text)
                } catch (_: Throwable) {
                    return null
                }
            // Accept only text that re-encodes to exactly itself, so one byte sequence has exactly
            // one accepted spelling.
            return if (Base64.Default.encode(bytes) == text) bytes else null
        }
    }
}
