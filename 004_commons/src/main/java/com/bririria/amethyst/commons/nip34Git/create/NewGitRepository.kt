/*
 * Holds the rules of the new-repository form and builds its kind 30617 announcement. Form code
 * splits multi-entry fields with splitList, checks entries with the isValid functions, and passes
 * the result as a Draft to build together with the author's key. build places the clone and relay
 * URLs derived from grasp servers before the typed ones, then removes duplicates.
 */
package com.bririria.amethyst.commons.nip34Git.create

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip19Bech32.toNpub
import com.bririria.quartz.nip34Git.grasp.GraspServer
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent

/** A grasp server offered on the form, and whether the new repository is hosted there. */
data class GraspChoice(
    val server: String,
    val selected: Boolean,
)

/** The rules of the *New repository* form and the announcement (kind 30617) it publishes. */
object NewGitRepository {
    /** What the form holds when "Create" is pressed. */
    class Draft(
        val name: String,
        val identifier: String,
        val description: String,
        val graspServers: List<String>,
        val cloneUrls: List<String>,
        val webUrls: List<String>,
        val relays: List<String>,
        val earliestCommit: String,
        val topics: List<String>,
    )

    /** The entries of a field that lists several: split on commas and white space, blanks and repeats dropped. */
    fun splitList(text: String): List<String> = text.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }.distinct()

    /**
     * Accepts whatever GraspServer.normalize can turn into a server.
     */
    fun isValidGraspServer(text: String): Boolean = GraspServer.normalize(text) != null

    fun isValidRelay(text: String): Boolean = (text.startsWith("ws://") || text.startsWith("wss://")) && RelayUrlNormalizer.normalizeOrNull(text) != null

    /** Blank (no earliest commit given) or a full SHA-1 or SHA-256 commit id in hex. */
    fun isValidCommitId(text: String): Boolean = text.isBlank() || text.trim().matches(Regex("^([0-9a-fA-F]{40}|[0-9a-fA-F]{64})$"))

    /** The announcement of [draft] by [pubKey]: each grasp server adds its clone URL and relay to the typed ones. */
    fun build(
        draft: Draft,
        pubKey: HexKey,
    ): EventTemplate<GitRepositoryEvent> {
        // Trimmed once, so the d tag and every clone URL use the same identifier.
        val identifier = draft.identifier.trim()
        val npub = pubKey.hexToByteArray().toNpub()
        // A server for which cloneUrl returns null is dropped without notice.
        val clones = draft.graspServers.mapNotNull { GraspServer.cloneUrl(it, npub, identifier) } + draft.cloneUrls
        val relays = draft.graspServers.mapNotNull { GraspServer.relayUrl(it) } + draft.relays
        return eventTemplate(GitRepositoryEvent.KIND, "") {
            // The d tag makes this an addressable event: a later announcement with the same
            // identifier by the same key replaces it.
            add(arrayOf("d", identifier))
            add(arrayOf("name", draft.name.trim()))
            if (draft.description.isNotBlank()) add(arrayOf("description", draft.description.trim()))
            // Web URLs are kept as typed, with no duplicate removal here.
            if (draft.webUrls.isNotEmpty()) add(arrayOf("web") + draft.webUrls)
            // distinct keeps the first occurrence, so a typed URL equal to a grasp-derived one is
            // dropped.
            if (clones.isNotEmpty()) add(arrayOf("clone") + clones.distinct())
            if (relays.isNotEmpty()) add(arrayOf("relays") + relays.distinct())
            // Hex is lower-cased, so "ABC…" and "abc…" give the same tag.
            if (draft.earliestCommit.isNotBlank()) add(arrayOf("r", draft.earliestCommit.trim().lowercase(), "euc"))
            // Each distinct topic gets its own t tag.
            draft.topics.distinct().forEach { add(arrayOf("t", it)) }
        }
    }
}
