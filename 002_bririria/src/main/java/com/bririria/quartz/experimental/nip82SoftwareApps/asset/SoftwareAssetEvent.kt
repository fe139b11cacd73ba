/*
 * Reads a kind-3063 release file's fields from its tags. Each scalar value comes from the first
 * tag of its name with a non-blank value. The platforms are gathered from every f tag.
 */
package com.bririria.quartz.experimental.nip82SoftwareApps.asset

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey

/**
 * A NIP-82 software asset (kind 3063): one installable file of an app's release, with the app id
 * (`i`), `version`, download `url`, MIME type (`m`), sha256 (`x`), `size` in bytes and the
 * platforms it runs on (`f`, e.g. `linux-x86_64`).
 */
@Immutable
class SoftwareAssetEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Blank values are skipped, so a later tag of the same name can supply one.
     */
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name && it[1].isNotBlank() }?.get(1)

    fun appId(): String? = tagValue("i")

    fun version(): String? = tagValue("version")

    fun url(): String? = tagValue("url")

    fun mimeType(): String? = tagValue("m")

    fun hash(): String? = tagValue("x")

    /**
     * A size that is not a number, or is negative, gives null. Zero is allowed.
     */
    fun sizeInBytes(): Long? = tagValue("size")?.toLongOrNull()?.takeIf { it >= 0 }

    /**
     * Keeps the first-seen order of the f tags, and duplicates collapse.
     */
    fun platforms(): Set<String> = tags.filter { it.size >= 2 && it[0] == "f" }.mapTo(LinkedHashSet()) { it[1] }

    /** The file's name: the last segment of its [url]'s path. */
    fun filename(): String? = url()?.substringBefore('?')?.substringBefore('#')?.substringAfterLast('/')?.takeIf { it.isNotBlank() }

    companion object {
        const val KIND = 3063
    }
}
