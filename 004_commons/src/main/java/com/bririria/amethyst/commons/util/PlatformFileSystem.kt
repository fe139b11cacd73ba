package com.bririria.amethyst.commons.util

import okio.FileSystem
import okio.Path

/** The file system of the machine the app runs on (desktop JVM: the local disk). */
val platformFileSystem: FileSystem = FileSystem.SYSTEM

/** The machine's directory for temporary files, on [platformFileSystem]. */
val platformTempDirectory: Path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY
