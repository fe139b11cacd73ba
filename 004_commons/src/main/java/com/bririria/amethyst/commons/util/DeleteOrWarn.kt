/*
 * Deletes a file without throwing; only an existing file that survives deletion is logged.
 */
package com.bririria.amethyst.commons.util

import com.bririria.quartz.utils.Log
import java.io.File

/** Deletes this file; a file that stays is logged under [tag] as [what], never thrown. */
fun File.deleteOrWarn(
    tag: String,
    what: String,
) {
    if (exists() && !delete()) Log.w(tag, "Could not delete $what: $path")
}
