package com.bririria.amethyst.desktop.app

import com.bririria.amethyst.commons.model.preferences.AppFolder
import java.io.File

/** This copy of the app on the machine: the folders that belong to it alone, under its app folder. */
object DesktopInstance {
    /** A folder each copy keeps for itself. */
    enum class PerCopyFolder(
        val folderName: String,
    ) {
        /** The video disk cache. */
        VIDEOS("videos"),
    }

    /** The folder [kind] of this copy (not created here). */
    fun ownFolder(kind: PerCopyFolder): File = File(AppFolder.dir(), kind.folderName)
}
