/*
 * Gives the app one temp folder under java.io.tmpdir and creates temp files inside it.
 */
package com.bririria.amethyst.commons.service.upload

import java.io.File

/** The app's folder for temporary media files (compressed uploads, previews, pasted images), under the system's temp folder. */
object AmethystTempDir {
    val dir: File by lazy { File(System.getProperty("java.io.tmpdir"), "amethyst").apply { mkdirs() } }

    /**
     * The folder is recreated before each file in case it was deleted after first use.
     */
    fun createTempFile(
        prefix: String,
        suffix: String,
    ): File = File.createTempFile(prefix, suffix, dir.apply { mkdirs() })
}
