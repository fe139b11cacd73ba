package com.bririria.amethyst.commons.napplet.fs

/**
 * Platform port backing NUB-FS `pick` file handles: the store records a grant
 * for the picked name and delegates bytes to the port.
 *
 * Methods throw [NappletFsException] on expected failures.
 */
interface NappletFilePort {
    /**
     * Let the user choose existing documents. Returns an EMPTY list when the
     * user cancels.
     */
    suspend fun pickOpen(
        options: NappletFsPickOptions,
        multiple: Boolean,
    ): List<NappletPickedFile>

    /** Let the user choose a save destination. Null when cancelled. */
    suspend fun pickSave(options: NappletFsPickOptions): NappletPickedFile?

    /** Current byte size of a handle. */
    suspend fun size(handle: String): Long

    /** Read from a read handle. */
    suspend fun read(
        handle: String,
        offset: Long,
        length: Int,
    ): NappletFsChunk

    /** Write to a writeable handle; returns the resulting size. */
    suspend fun write(
        handle: String,
        data: ByteArray,
        mode: NappletFsWriteMode,
    ): Long
}
