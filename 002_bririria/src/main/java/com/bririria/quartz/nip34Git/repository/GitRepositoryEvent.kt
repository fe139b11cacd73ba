/*
 * Reads a kind 30617 repository announcement from its tags; every getter filters the tag array
 * anew on each call. suggestIdentifier turns "My Cool_Repo!" into "my-cool-repo", and a name with
 * no letters or digits gives an empty string.
 */
package com.bririria.quartz.nip34Git.repository

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A git repository announcement (NIP-34, kind 30617): `d` its identifier, `name`, `description`,
 * `clone` and `web` URLs, `relays`, `r` (`euc`: its earliest unique commit) and `t` topics.
 */
@Immutable
class GitRepositoryEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Flattens every value after the name across all matching tags and drops blanks, so
     * ["clone","a","b"] and ["clone","c"] give a, b, c.
     */
    private fun values(name: String): List<String> = tags.filter { it.size >= 2 && it[0] == name }.flatMap { it.drop(1) }.filter { it.isNotBlank() }

    /**
     * Returns the first non-blank value from any name tag.
     */
    fun name(): String? = values("name").firstOrNull()

    fun description(): String? = values("description").firstOrNull()

    fun cloneUrls(): List<String> = values("clone")

    fun webUrls(): List<String> = values("web")

    fun relays(): List<String> = values("relays")

    fun topics(): List<String> = values("t")

    companion object {
        const val KIND = 30617

        /** An identifier for a repository called [name]: lowercase letters, digits and single dashes. */
        fun suggestIdentifier(name: String): String = name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }
}
