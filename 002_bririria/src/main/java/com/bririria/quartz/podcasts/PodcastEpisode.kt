package com.bririria.quartz.podcasts

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey

/** One playable file of an episode: `["audio" | "video", url, media type?]`. */
data class PodcastAudio(
    val url: String,
    val mimeType: String?,
) {
    companion object {
        fun parse(
            name: String,
            tag: Array<String>,
        ): PodcastAudio? = if (tag.size >= 2 && tag[0] == name && tag[1].isNotBlank()) PodcastAudio(tag[1], tag.getOrNull(2)?.ifBlank { null }) else null
    }
}

/**
 * A NIP-F4 podcast **episode** (kind 54, signed by the podcast's key): `title`, `image`,
 * `description`, one `audio` tag per file; content Markdown. `video`, `season` and `episode` are
 * tags NIP-F4 does not name, read the same way.
 */
@Immutable
class PodcastEpisode(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    private fun text(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)?.ifBlank { null }

    fun episodeTitle(): String? = text("title")

    fun episodeDescription(): String? = text("description") ?: content.ifBlank { null }

    fun episodeImage(): String? = text("image")

    fun episodeAudio(): List<PodcastAudio> = tags.mapNotNull { PodcastAudio.parse("audio", it) }

    fun episodeVideo(): PodcastAudio? = tags.firstNotNullOfOrNull { PodcastAudio.parse("video", it) }

    fun episodeSeason(): Int? = text("season")?.toIntOrNull()

    fun episodeNumber(): Int? = text("episode")?.toIntOrNull()

    companion object {
        const val KIND = 54
    }
}
