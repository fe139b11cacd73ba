/*
 * Reads and edits NIP-51 lists whose items are split between public tags and a private tag array
 * encrypted in the content. PrivateTagsInContent turns that array into JSON and back, and encrypts
 * or decrypts it with the signer's own key. signListChange decrypts the current private items,
 * lets a caller edit both lists, re-encrypts only if the private side changed, and signs. The add,
 * remove and move helpers each pass one edit to it, matching items by tag name and first value.
 */
package com.bririria.quartz.nip51Lists

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * NIP-51 private items: the same tag arrays as the public ones, as a JSON array, NIP-44-encrypted
 * by the list's author to themselves, in the event's content.
 */
object PrivateTagsInContent {
    /**
     * Malformed JSON, or an element that isn't an array of primitives, throws
     * IllegalArgumentException, which decrypt turns into null.
     */
    fun parse(json: String): TagArray =
        Json.parseToJsonElement(json).jsonArray.map { tag -> tag.jsonArray.map { it.jsonPrimitive.content }.toTypedArray() }.toTypedArray()

    /**
     * Each value becomes a JSON string, so [["p","ab"]] is written as [["p","ab"]].
     */
    fun toJson(tags: TagArray): String = JsonArray(tags.map { tag -> JsonArray(tag.map(::JsonPrimitive)) }).toString()

    /** The private items of [event], which [signer] wrote; empty for an empty content, null when they can't be read. */
    suspend fun decrypt(
        event: Event,
        signer: NostrSigner,
    ): TagArray? {
        // Blank content means there are no private items, which is different from items that can't
        // be read, so the list can still be edited.
        if (event.content.isBlank()) return emptyArray()
        // The items are encrypted to the author's own key, so any other signer gets null.
        if (event.pubKey != signer.pubKey) return null
        return try {
            parse(signer.nip44Decrypt(event.content, signer.pubKey))
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * An empty list gives empty content instead of an encrypted empty array, which matches
     * decrypt's blank case.
     */
    suspend fun encrypt(
        tags: List<Array<String>>,
        signer: NostrSigner,
    ): String = if (tags.isEmpty()) "" else signer.nip44Encrypt(toJson(tags.toTypedArray()), signer.pubKey)
}

/**
 * The next version of the list [current] (a new one of [kind] with [newTags] when there is none),
 * with [change] applied to its public and its private items, signed by [signer] no earlier than a
 * second after [current]. Private items
 * that can't be read stop the change, so they are never lost.
 */
suspend fun <T : Event> signListChange(
    current: Event?,
    kind: Int,
    signer: NostrSigner,
    createdAt: Long,
    newTags: TagArray = emptyArray(),
    change: (public: MutableList<Array<String>>, private: MutableList<Array<String>>) -> Unit,
): T {
    // An existing list keeps its own tags and newTags is ignored.
    val public = (current?.tags ?: newTags).toMutableList()
    // Items that can't be read throw instead of becoming empty, because re-encrypting an empty
    // list would erase them.
    val private =
        current?.let { PrivateTagsInContent.decrypt(it, signer) ?: throw IllegalStateException("The list's private items can't be read") }
            ?.toMutableList() ?: mutableListOf()
    // Arrays compare by identity, so the snapshot copies them to lists to detect whether change
    // edited the private side.
    val before = private.size to private.map { it.toList() }
    change(public, private)
    // If the private items are unchanged, the current ciphertext is kept and no encryption
    // happens. The time is max(createdAt, current.createdAt + 1), so a current at 1000 with
    // createdAt 990 signs at 1001.
    val content = if (current != null && before == (private.size to private.map { it.toList() })) current.content else PrivateTagsInContent.encrypt(private, signer)
    // A later second than the current version's, so that relays keep the new one.
    return signer.sign(maxOf(createdAt, (current?.createdAt ?: 0) + 1), kind, public.toTypedArray(), content)
}

/** Removes the tags named [name] whose first value is [value]. */
fun MutableList<Array<String>>.removeItem(
    name: String,
    value: String,
) = removeAll { it.size >= 2 && it[0] == name && it[1] == value }

/** Adds [tag] unless a tag with its name and first value is there. */
fun MutableList<Array<String>>.addItem(tag: Array<String>) {
    // Matching uses the name and first value only, so ["p", key, relay] is skipped when ["p", key]
    // is present. The tag needs at least two elements.
    if (none { it.size >= 2 && it[0] == tag[0] && it[1] == tag[1] }) add(tag)
}

/** The list's `title` tag. */
fun Event.listTitle(): String? = tags.firstNotNullOfOrNull(TitleTag::parse)

/** The list's title, else its `d` tag. */
fun Event.listTitleOrName(): String = listTitle()?.takeIf { it.isNotBlank() } ?: tags.dTag()

/** [current] (a new list of [kind] with [newTags] when null) with [tag] added to its private or public items. */
suspend fun <T : Event> addListItem(
    current: Event?,
    kind: Int,
    tag: Array<String>,
    isPrivate: Boolean,
    signer: NostrSigner,
    createdAt: Long,
    newTags: TagArray = emptyArray(),
): T = signListChange(current, kind, signer, createdAt, newTags) { public, private -> (if (isPrivate) private else public).addItem(tag) }

/** [current] without the item [tag] among its private or public items. */
suspend fun <T : Event> removeListItem(
    current: Event,
    tag: Array<String>,
    isPrivate: Boolean,
    signer: NostrSigner,
    createdAt: Long,
): T = signListChange(current, current.kind, signer, createdAt) { public, private -> (if (isPrivate) private else public).removeItem(tag[0], tag[1]) }

/** [current] with the item [tag] moved to its private ([toPrivate]) or its public items. */
suspend fun <T : Event> moveListItem(
    current: Event,
    tag: Array<String>,
    toPrivate: Boolean,
    signer: NostrSigner,
    createdAt: Long,
): T =
    signListChange(current, current.kind, signer, createdAt) { public, private ->
        public.removeItem(tag[0], tag[1])
        // Removing the item from both sides first leaves it exactly once, on the chosen side,
        // whether it started on both sides or on neither.
        private.removeItem(tag[0], tag[1])
        (if (toPrivate) private else public).addItem(tag)
    }
