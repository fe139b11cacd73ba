/*
 * Reads kind-9737 zap intents; the amount goes through AmountTag.parse, and every other field
 * through one private lookup of the first non-blank value of a named tag.
 */
package com.bririria.quartz.nipB1Bolt12Zaps.intent

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nipB1Bolt12Zaps.tags.AmountTag

/**
 * A BOLT12 zap intent (kind 9737, signed and embedded in the zap proof, not broadcast): the
 * recipient (`p`), the amount in millisats (`amount`), the BOLT12 offer paid (`offer`), the event
 * (`e`) or address (`a`) zapped; the comment is the content.
 */
@Immutable
class Bolt12ZapIntentEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * An `amount` tag whose value is not a number is skipped and the next one tried.
     */
    fun amount(): Long? = tags.firstNotNullOfOrNull { AmountTag.parse(it) }

    fun offer(): String? = value("offer")

    fun recipient(): HexKey? = value("p")

    fun zappedEvent(): HexKey? = value("e")

    fun zappedAddress(): String? = value("a")

    /**
     * A blank value is skipped, so a later tag of that name can supply it.
     */
    private fun value(name: String): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == name && it.isNotBlank() } }

    companion object {
        const val KIND = 9737
    }
}
