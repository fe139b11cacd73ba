/*
 * Keeps the account's custom emojis: it reads the account's emoji list, and the packs that list
 * names, from the cache, and publishes changes to both. Every read goes through the cached notes
 * at call time, so a change shows only after its event lands in the cache. Writes derive the next
 * event from the cached one, use the account's signer and send the result to the account's outbox.
 * EmojiSuggestionState sits on top: it filters myEmojis by the word being typed and writes the
 * chosen code into a text field.
 */
package com.bririria.amethyst.commons.model.nip30CustomEmojis

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip30CustomEmojis.EmojiPackEvent
import com.bririria.quartz.nip30CustomEmojis.EmojiPackSelectionEvent
import com.bririria.quartz.nip51Lists.addListItem
import com.bririria.quartz.nip51Lists.removeListItem
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The account's custom emojis: its emoji list (kind 10030) names the emoji packs (kind 30030) it
 * uses. Creating a pack, putting a pack in the list or taking it out, or removing an emoji from a
 * pack signs the change and sends it to the account's relays.
 */
class EmojiPackState(
    val account: Account,
) {
    /** One custom emoji: `:code:` in text, drawn from [link]. */
    @Immutable
    data class EmojiMedia(
        val code: String,
        val link: String,
    )

    /**
     * The list is addressed with an empty d value. The note is created if absent, so later reads
     * always have a note to check.
     */
    val selectionNote: AddressableNote = account.cache.getOrCreateAddressableNote(Address(EmojiPackSelectionEvent.KIND, account.pubKey, ""))

    private fun selection() = selectionNote.event as? EmojiPackSelectionEvent

    /**
     * Null when the pack's note is not cached or holds another event type; no fetch is started
     * here.
     */
    fun packEvent(pack: Address) = account.cache.getAddressableNoteIfExists(pack)?.event as? EmojiPackEvent

    fun selectedPacks(): List<Address> = selection()?.emojiPacks().orEmpty()

    /** The emojis of the packs in the account's emoji list, then its single emojis. */
    fun myEmojis(): List<EmojiMedia> {
        // With no cached list the account has no emojis, not even ones in packs it published.
        val selection = selection() ?: return emptyList()
        // Packs come in list order, then the single emojis. distinct drops only exact
        // code-and-link repeats, so one code with two different links appears twice.
        return (selection.emojiPacks().flatMap { packEvent(it)?.emojis().orEmpty() } + selection.emojis()).map { EmojiMedia(it.code, it.url) }.distinct()
    }

    suspend fun select(pack: Address) {
        // selection() is null when no list is cached. The new item joins whatever is cached at
        // this moment.
        val next = addListItem<EmojiPackSelectionEvent>(selection(), EmojiPackSelectionEvent.KIND, ATag.assemble(pack, null), false, account.signer, TimeUtils.now())
        account.sendMyPublicAndPrivateOutbox(next)
    }

    suspend fun unselect(pack: Address) {
        // With no cached list there is nothing to remove from, so nothing is sent.
        val current = selection() ?: return
        account.sendMyPublicAndPrivateOutbox(removeListItem<EmojiPackSelectionEvent>(current, ATag.assemble(pack, null), false, account.signer, TimeUtils.now()))
    }

    /** A new empty pack titled [title], put in the account's emoji list. */
    suspend fun createPack(title: String): Address {
        // The pack is sent before the list names it, so the list's new entry points at an event
        // that is already on its way.
        val pack = account.sign(EmojiPackEvent.build(title))
        account.sendMyPublicAndPrivateOutbox(pack)
        select(pack.address())
        return pack.address()
    }

    /** [emojis] added to [pack] in one new version of it; false when the pack is not loaded or [emojis] is empty. */
    suspend fun addEmojis(
        pack: Address,
        emojis: List<EmojiMedia>,
    ): Boolean {
        // The pack check comes first, so an unknown pack gives false even when [emojis] is empty.
        var current: EmojiPackEvent = packEvent(pack) ?: return false
        if (emojis.isEmpty()) return false
        // Each step builds on the previous step's result, and only the last one is sent: two
        // emojis yield one published version holding both.
        emojis.forEach { current = addListItem(current, EmojiPackEvent.KIND, arrayOf("emoji", it.code, it.link), false, account.signer, TimeUtils.now()) }
        account.sendMyPublicAndPrivateOutbox(current)
        return true
    }

    suspend fun removeEmoji(
        pack: Address,
        code: String,
    ) {
        // Does nothing when the pack is not cached.
        val current = packEvent(pack) ?: return
        account.sendMyPublicAndPrivateOutbox(removeListItem<EmojiPackEvent>(current, arrayOf("emoji", code), false, account.signer, TimeUtils.now()))
    }
}

/** The custom emojis whose code holds the `:word` being typed, and the way to put one in a field. */
class EmojiSuggestionState(
    private val emojiPacks: EmojiPackState,
) {
    /**
     * Written by processCurrentWord and cleared by reset; results exposes it read-only.
     */
    private val found = MutableStateFlow<List<EmojiPackState.EmojiMedia>>(emptyList())

    val results: StateFlow<List<EmojiPackState.EmojiMedia>> = found

    /** Looks up [word] when it starts with `:`; any other word clears the results. */
    fun processCurrentWord(word: String) {
        // The prefix check below uses the raw word, so a word without a leading ':' clears the
        // results even when the query is not empty.
        val query = word.removePrefix(":").lowercase()
        // The match is a case-insensitive substring of the code: ':Sm' finds 'smile' and
        // 'mysmile'. A bare ':' gives an empty query and clears the results.
        found.value = if (word.startsWith(":") && query.isNotEmpty()) emojiPacks.myEmojis().filter { query in it.code.lowercase() } else emptyList()
    }

    fun reset() {
        found.value = emptyList()
    }

    /** Replaces the word before the cursor of [state] with `:code: `. */
    fun autocompleteInto(
        state: TextFieldState,
        emoji: EmojiPackState.EmojiMedia,
    ) {
        val text = state.text.toString()
        val end = state.selection.start
        // Searches backward from the character before the cursor for a space or newline. With text
        // 'hi :sm' and the cursor at 6, the space at 2 makes start 3, and range 3..6 becomes
        // ':smile: '. With no separator, or with the cursor at 0, the word starts at 0.
        val start = text.lastIndexOfAny(charArrayOf(' ', '\n'), (end - 1).coerceAtLeast(0)).let { if (it < 0 || it >= end) 0 else it + 1 }
        state.edit { replace(start, end, ":${emoji.code}: ") }
        // Clears the suggestions, so they close once the code is inserted.
        reset()
    }
}
