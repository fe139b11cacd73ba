package com.bririria.amethyst.commons.napplet.fs

/**
 * Platform byte transport for picked files. Each platform implements the
 * pickers and the byte access behind this port.
 */
interface NappletFilePort {
    /**
     * Shows the platform's read picker.
     *
     * @return picked file descriptors, or null/empty if the human cancelled.
     */
    suspend fun pickOpen(
        options: NappletFsPickOptions,
        multiple: Boolean,
    ): List<NappletPickedFile>?

    /**
     * Shows the platform's save picker.
     *
     * @return the selected descriptor, or null if the human cancelled.
     */
    suspend fun pickSave(options: NappletFsPickOptions): NappletPickedFile?

    /** Returns byte size when observable; null is valid and means unknown. */
    suspend fun size(handle: String): Long?

    /** Reads only the requested byte range from the picked file. */
    suspend fun read(
        handle: String,
        offset: Long,
        length: Int,
    ): NappletFsChunk?

    /** Writes bytes to a writable picked handle. */
    suspend fun write(
        handle: String,
        data: ByteArray,
        mode: NappletFsWriteMode,
    ): Long?
}
