package com.bririria.marmot.foundation.appEvents

import com.bririria.marmot.appComponents.EncryptedMediaReferenceV2
import com.bririria.marmot.appComponents.EncryptedMediaV2
import com.bririria.quartz.nip01Core.core.Event

/**
 * Renderer-independent rules for Marmot custom emoji.
 */
object MarmotCustomEmoji {
    const val TAG_EMOJI = "emoji"

    const val MAX_MESSAGE_TAGS = 64
    const val MAX_MESSAGE_TAG_BYTES = 16 * 1024

    fun attachments(event: Event): List<EncryptedMediaReferenceV2> =
        event.tags.mapNotNull { tag ->
            if (tag.size <= 1 || tag[0] != "imeta") return@mapNotNull null
            EncryptedMediaV2.parseImetaTagOrNull(tag)
        }

    fun firstLocator(reference: EncryptedMediaReferenceV2): String? = reference.locators.firstOrNull()?.value

    /**
     * This may differ from firstLocator, and it is null when no blossom-v1 locator exists.
     */
    fun downloadLocator(reference: EncryptedMediaReferenceV2): String? =
        reference.locators.firstOrNull { it.kind == "blossom-v1" }?.value

    /**
     * Returns attachments whose first locator exactly matches the URL of an
     * `emoji` tag. A matching emoji tag supplies the shortcode.
     */
    fun matchedEmojiAttachments(event: Event): Map<String, EncryptedMediaReferenceV2> {
        val emojiUrls =
            event.tags.mapNotNullTo(HashSet()) { tag ->
                if (tag.size >= 3 && tag[0] == TAG_EMOJI) tag[2] else null
            }
        if (emojiUrls.isEmpty()) return emptyMap()

        val result = linkedMapOf<String, EncryptedMediaReferenceV2>()
        for (reference in attachments(event)) {
            val locator = firstLocator(reference) ?: continue
            // If several attachments share a first locator, only the earliest is kept.
            if (locator in emojiUrls && locator !in result) result[locator] = reference
        }
        return result
    }

    /** A message whose attachments are all bound to Marmot custom emoji. */
    fun hasOnlyEmojiAttachments(event: Event): Boolean {
        val all = attachments(event)
        if (all.isEmpty()) return false
        val matched = matchedEmojiAttachments(event)
        // Each attachment's first locator must be a matched emoji URL, and an attachment with no
        // locator fails the check.
        return all.all { locator -> firstLocator(locator)?.let(matched::containsKey) == true }
    }

    /**
     * The event tags that are safe for an untrusted renderer to expose.
     *
     * `emoji` tags whose URL does not match an attachment are removed.
     * All other tags are preserved.
     */
    fun safeRenderTags(event: Event): Array<Array<String>> {
        // With no emoji tag that has a URL field, the event's own array is returned rather than a
        // filtered one.
        if (event.tags.none { it.size >= 3 && it[0] == TAG_EMOJI }) return event.tags

        val matched = matchedEmojiAttachments(event).keys
        return event.tags
            .filter { tag ->
                if (tag.size >= 3 && tag[0] == TAG_EMOJI) tag[2] in matched else true
            }.toTypedArray()
    }

    /** Extracts `:shortcode:` from a custom-emoji reaction. */
    fun reactionShortcode(reaction: String): String? {
        if (reaction.length < 3 || reaction[0] != ':') return null
        val closing = reaction.indexOf(':', startIndex = 1)
        // An empty shortcode such as "::x" is rejected, and ":smile:wave" yields ":smile:" with
        // both colons.
        if (closing <= 1) return null
        return reaction.substring(0, closing + 1)
    }

    /**
     * Basic Marmot message `tags` bounds:
     * at most 64 tags and 16 KiB total UTF-8.
     */
    fun withinTagLimits(tags: List<Array<String>>): Boolean {
        if (tags.size > MAX_MESSAGE_TAGS) return false
        // Only the UTF-8 bytes of the fields are counted, without separators or JSON quoting, so
        // ["e", "é"] counts 1 + 2 = 3.
        val bytes = tags.sumOf { tag -> tag.sumOf { field -> field.encodeToByteArray().size } }
        return bytes <= MAX_MESSAGE_TAG_BYTES
    }
}
