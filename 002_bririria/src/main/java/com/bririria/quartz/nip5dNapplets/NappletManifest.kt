/*
 * Supplies napplet manifest readers as default methods over tags, so each napplet event kind only
 * adds its kind. The path, server, title and aggregate readers reuse the static-site tag
 * functions. The list readers go through values, and isValid and isLaunchable combine artifactFile
 * and artifact.
 */
package com.bririria.quartz.nip5dNapplets

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip5aStaticWebsites.siteAggregate
import com.bririria.quartz.nip5aStaticWebsites.sitePaths
import com.bririria.quartz.nip5aStaticWebsites.siteServers
import com.bririria.quartz.nip5aStaticWebsites.siteTagValue
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag

/** An intent a napplet handles: `intent` [archetype/action, params…]. */
data class NappletIntentTag(
    val intent: String,
    val params: List<String>,
)

/**
 * A NIP-5D napplet manifest (the NIP-5A schema): one self-contained `/index.html` `path`, its
 * `x` aggregate, `server`s, `title`, and the NAP domains it `requires`. `optional`, `archetype`
 * and `intent` tags are this program's (the draft has none).
 */
interface NappletManifest {
    /**
     * The implementing event class supplies this.
     */
    val tags: TagArray

    fun paths(): List<PathTag> = tags.sitePaths()

    /** The single `/index.html` file, when the manifest names exactly that one. */
    fun artifactFile(): PathTag? = paths().singleOrNull()?.takeIf { it.path == "/index.html" }

    /** The `x` aggregate hash. */
    fun artifact(): String? = tags.siteAggregate()

    fun servers(): List<String> = tags.siteServers()

    /**
     * A missing title becomes an empty string, not null.
     */
    fun title(): String = tags.siteTagValue("title").orEmpty()

    fun description(): String? = tags.siteTagValue("description")

    /**
     * values trims, lowercases and removes duplicates, so `" Relay "` and `"relay"` count once.
     */
    fun required(): List<String> = values("requires")

    fun optional(): List<String> = values("optional")

    fun archetypes(): List<String> = values("archetype")

    /**
     * Unlike values, intent names keep their case and are not deduplicated. Every element after
     * the name becomes a parameter, even if blank.
     */
    fun intents(): List<NappletIntentTag> =
        tags.filter { it.size >= 2 && it[0] == "intent" && it[1].isNotBlank() }.map { NappletIntentTag(it[1], it.drop(2)) }

    /** One `/index.html` path and an aggregate hash. */
    fun isValid(): Boolean = artifactFile() != null && artifact() != null

    /**
     * Uses the same test as isValid; no other launch condition is checked here.
     */
    fun isLaunchable(): Boolean = isValid()

    private fun values(name: String) = tags.filter { it.size >= 2 && it[0] == name && it[1].isNotBlank() }.map { it[1].trim().lowercase() }.distinct()
}

/** A user's root napplet (kind 15129, replaceable, no `d`). */
@Immutable
class RootNappletEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig),
    NappletManifest {
    companion object {
        const val KIND = 15129
    }
}
