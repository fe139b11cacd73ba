package com.bririria.amethyst.commons.napplet.fs

/** Write semantics for `fs.write`. Exactly one is selected per request. */
sealed interface NappletFsWriteMode {
    /** Replace the whole file. */
    data object Replace : NappletFsWriteMode

    /** Append to the end of the file. */
    data object Append : NappletFsWriteMode

    /** Overwrite starting at [offset]; may extend the file. */
    data class Patch(
        val offset: Long,
    ) : NappletFsWriteMode
}
