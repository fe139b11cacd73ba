/*
 * Reads the bundled emoji TSV resource, parses it into a UnicodeEmojiCatalog on
 * Dispatchers.Default, and keeps the result in a process-wide cache. It also holds the palette's
 * skin-tone choice as Compose state, so UI reading it recomposes on change.
 */
package com.bririria.amethyst.commons.unicodeEmoji.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.unicodeEmoji.SkinTone
import com.bririria.amethyst.commons.unicodeEmoji.UnicodeEmojiCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UnicodeEmojiPalette {
    const val PATH = "files/emoji/emoji.tsv"

    /**
     * Volatile so a catalog stored by one thread is visible to later readers on other threads.
     */
    @Volatile
    private var cached: UnicodeEmojiCatalog? = null

    /**
     * Returns null until some load call has completed, so callers can render without suspending.
     */
    fun cachedOrNull(): UnicodeEmojiCatalog? = cached

    suspend fun load(): UnicodeEmojiCatalog {
        // No lock is held, so two first callers that overlap may each parse, and the later one's
        // result stays cached.
        cached?.let { return it }
        return withContext(Dispatchers.Default) {
            UnicodeEmojiCatalog.parse(Res.readBytes(PATH).decodeToString())
        }.also { cached = it }
    }

    /** Shared skin-tone choice for the whole palette. */
    var skinTone: SkinTone by mutableStateOf(SkinTone.NONE)
}
