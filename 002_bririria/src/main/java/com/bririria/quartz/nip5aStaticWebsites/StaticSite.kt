/*
 * Holds the tag readers shared by site and napplet events, the aggregate hash, and the two site
 * event kinds. Both event classes read tags through these extension functions, so changing a
 * reader changes every kind that uses it. aggregateHash sorts the `<hash> <path>\n` lines before
 * joining them, so the order of path tags never changes the hash.
 */
package com.bririria.quartz.nip5aStaticWebsites

import androidx.compose.runtime.Immutable
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag

/** The tags NIP-5A sites (and NIP-5D napplets, which share its schema) carry. */
fun TagArray.sitePaths(): List<PathTag> = mapNotNull { PathTag.parse(it) }

/**
 * Skips blank values and removes duplicates, keeping the first occurrence in order. No URL check
 * is done here.
 */
fun TagArray.siteServers(): List<String> = filter { it.size >= 2 && it[0] == "server" && it[1].isNotBlank() }.map { it[1] }.distinct()

/**
 * Returns the first tag of that name that has a value; later ones are ignored.
 */
fun TagArray.siteTagValue(name: String): String? = firstOrNull { it.size >= 2 && it[0] == name }?.get(1)

/** The `x` [hash, `aggregate`] tag's hash. */
fun TagArray.siteAggregate(): String? = firstOrNull { it.size >= 3 && it[0] == "x" && it[2] == "aggregate" }?.get(1)?.lowercase()

/** NIP-5A aggregate hash: `<sha256> <path>\n` for every path tag, sorted, concatenated, sha256 hex. */
fun aggregateHash(paths: List<PathTag>): String =
    sha256(paths.map { "${it.hash} ${it.path}\n" }.sorted().joinToString("").encodeToByteArray()).toHexKey()

/** A user's root site (kind 15128, replaceable, no `d`). */
@Immutable
class RootSiteEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    // sitePaths skips malformed path tags, so this list can be shorter than the number of `path`
    // tags.
    fun paths() = tags.sitePaths()

    fun servers() = tags.siteServers()

    fun title() = tags.siteTagValue("title")

    companion object {
        const val KIND = 15128
    }
}

/** A named site (kind 35128, addressable, `d` = the site's name). */
@Immutable
class NamedSiteEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun identifier() = dTag()

    fun paths() = tags.sitePaths()

    fun servers() = tags.siteServers()

    fun title() = tags.siteTagValue("title")

    companion object {
        const val KIND = 35128
    }
}
