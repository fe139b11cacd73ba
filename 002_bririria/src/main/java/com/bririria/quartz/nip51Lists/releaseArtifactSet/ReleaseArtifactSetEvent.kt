/*
 * Reads the tags of a kind-30063 release as single values, a platform set and a list of asset
 * pointers.
 */
package com.bririria.quartz.nip51Lists.releaseArtifactSet

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey

/**
 * A release (kind 30063, `d` = `<app id>@<version>`). In its NIP-82 form it names the app (`i`),
 * the `version`, the channel (`c`: `main` when absent, `beta`, `nightly`, `dev`), the platforms
 * it is built for (`f`) and its assets (`e` tags pointing at kind-3063 events); the content holds
 * the release notes.
 */
@Immutable
class ReleaseArtifactSetEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** One `e` tag: the asset event's id and the relay that has it. */
    data class AssetPointer(
        val eventId: HexKey,
        val relay: String?,
    )

    /**
     * Returns the first tag with a non-blank value, so a blank one is skipped instead of returned.
     */
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name && it[1].isNotBlank() }?.get(1)

    fun appId(): String? = tagValue("i")

    fun version(): String? = tagValue("version")

    /**
     * A missing `c` tag and a blank one both read as main.
     */
    fun channel(): String = tagValue("c") ?: "main"

    /**
     * Keeps insertion order and drops duplicates.
     */
    fun platforms(): Set<String> = tags.filter { it.size >= 2 && it[0] == "f" }.mapTo(LinkedHashSet()) { it[1] }

    /**
     * Returns every `e` tag in order. The relay is null when there is no third element, and a
     * blank third value is kept as it is.
     */
    fun assets(): List<AssetPointer> = tags.filter { it.size >= 2 && it[0] == "e" }.map { AssetPointer(it[1], it.getOrNull(2)) }

    fun releaseNotes(): String = content

    companion object {
        const val KIND = 30063
    }
}
