/*
 * Reads a wallet service's kind-13194 info event. Capabilities come from content and the other
 * lists come from named tags, and all are split into words by the same rule.
 */
package com.bririria.quartz.nip47WalletConnect.events

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A wallet service's info event (NIP-47, kind 13194): the commands it supports, space-separated
 * in `content`; the `notifications`, `encryption` and `extensions` tags list, space-separated, the
 * notifications it sends, the encryption schemes it speaks and the extensions it offers.
 */
@Immutable
class NwcInfoEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun capabilities(): List<String> = words(content)

    fun notificationTypes(): List<String> = tagWords("notifications")

    fun encryptionSchemes(): List<String> = tagWords("encryption")

    fun extensions(): List<String> = tagWords("extensions")

    /**
     * Every tag with that name and a value counts. Each value is split, and the results are merged
     * without repeats; tags with only a name are skipped.
     */
    private fun tagWords(name: String): List<String> = tags.filter { it.size > 1 && it[0] == name }.flatMap { words(it[1]) }.distinct()

    /**
     * Splits on space, newline and tab and drops empty pieces, so "pay_invoice  get_balance" gives
     * two words.
     */
    private fun words(text: String): List<String> = text.split(' ', '\n', '\t').filter { it.isNotBlank() }

    companion object {
        const val KIND = 13194
    }
}
