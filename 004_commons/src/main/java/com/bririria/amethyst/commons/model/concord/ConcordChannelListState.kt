/*
 * Reads the user's communities and minted invites from one JSON file when constructed, and exposes
 * each list as a StateFlow. Every change rewrites the whole file. The mutators are synchronized,
 * so one change and its save finish before the next begins. The flow is updated before saving, so
 * if the save throws, the in-memory list still keeps the change.
 */
package com.bririria.amethyst.commons.model.concord

import com.bririria.amethyst.commons.model.preferences.AppFolder
import com.bririria.quartz.concord.cord02Community.ConcordCommunityListEntry
import com.bririria.quartz.concord.cord05Invites.ConcordInviteListEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The user's Concord communities and the invite links they minted, kept on this device in
 * `concord/<pubkey>.json` in the app folder (they hold the communities' secrets).
 */
class ConcordChannelListState(
    pubKey: String,
    private val file: File = File(AppFolder.dir(), "concord/$pubKey.json"),
) {
    @Serializable
    private class Saved(
        val communities: List<ConcordCommunityListEntry> = emptyList(),
        val invites: List<ConcordInviteListEntry> = emptyList(),
    )

    /**
     * A missing, unreadable or unparsable file gives empty lists instead of an error.
     */
    private val saved = runCatching { JSON.decodeFromString(Saved.serializer(), file.readText()) }.getOrNull() ?: Saved()

    private val communities = MutableStateFlow(saved.communities)
    private val invites = MutableStateFlow(saved.invites)

    val liveCommunities: StateFlow<List<ConcordCommunityListEntry>> = communities
    val liveInvites: StateFlow<List<ConcordInviteListEntry>> = invites

    /** Adds or replaces the community of [entry]'s id and saves the list; throws when it can't be written. */
    @Synchronized
    fun put(entry: ConcordCommunityListEntry) {
        // A replaced community moves to the end of the list.
        communities.value = communities.value.filter { it.id != entry.id } + entry
        save()
    }

    @Synchronized
    fun putInvite(invite: ConcordInviteListEntry) {
        // Invites are keyed by token. Putting the same token again replaces the earlier invite and
        // moves it to the end.
        invites.value = invites.value.filter { it.token != invite.token } + invite
        save()
    }

    @Synchronized
    fun removeInvite(token: String) {
        invites.value = invites.value.filter { it.token != token }
        save()
    }

    /**
     * The file is written whole to a `.tmp` sibling and then renamed over the target, so the
     * target never holds a partial write. If the rename fails, for example where renaming over an
     * existing file is refused, the target is deleted and the rename tried once more. A second
     * failure throws IllegalStateException.
     */
    private fun save() {
        file.parentFile.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(JSON.encodeToString(Saved.serializer(), Saved(communities.value, invites.value)))
        if (!tmp.renameTo(file)) {
            file.delete()
            check(tmp.renameTo(file)) { "Could not save $file" }
        }
    }

    companion object {
        /**
         * Unknown keys are ignored, so files that carry extra fields still load.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
