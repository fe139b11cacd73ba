package com.bririria.quartz.buzz.apPersonas

import androidx.compose.runtime.Immutable
import com.bririria.quartz.buzz.ParseFailed
import com.bririria.quartz.buzz.apPersonas.tags.SharedTag
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.core.isValid
import com.bririria.quartz.nip01Core.hints.PubKeyHintProvider
import com.bririria.quartz.nip01Core.hints.types.PubKeyHint
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip50Search.IndexableFieldVisitor
import com.bririria.quartz.nip50Search.SearchableEvent
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.CancellationException
import kotlinx.serialization.Transient

/**
 * Addressable event (kind 30175) carrying a persona's JSON content, keyed by
 * its slug in the `d` tag. A `["shared","true"]` tag marks a shared persona.
 */
@Immutable
class PersonaEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig),
    SearchableEvent,
    PubKeyHintProvider {
    override fun pubKeyHints(): List<PubKeyHint> = emptyList()

    override fun linkedPubKeys(): List<HexKey> {
        val content = personaOrNull() ?: return emptyList()
        // Missing or unparseable content gives an empty list, and entries that fail isValid are
        // dropped.
        return content.respondToAllowlist?.filter { isValid(it) } ?: emptyList()
    }

    override fun indexableContent(): String {
        val content = personaOrNull() ?: return ""
        return listOfNotNull(content.displayName, content.description, content.systemPrompt)
            .joinToString("\n")
    }

    override fun forEachIndexableField(visitor: IndexableFieldVisitor) {
        val content = personaOrNull() ?: return
        // The visitor returns false to stop the walk early, so later fields are skipped.
        if (!visitor.visit(content.displayName)) return
        if (!visitor.visit(content.description)) return
        if (!visitor.visit(content.systemPrompt)) return
    }

    fun slug(): String = dTag()

    fun isShared(): Boolean = SharedTag.isShared(tags)

    /**
     * After a failed parse this decodes again, so the caller gets the exception instead of null.
     */
    fun persona(): PersonaContent = personaOrNull() ?: PersonaContent.decodeFromJson(content)

    // Holds the parsed PersonaContent, or ParseFailed once parsing has failed.
    @Transient
    @kotlin.jvm.Transient
    private var personaCache: Any? = null

    fun personaOrNull(): PersonaContent? {
        // A cached ParseFailed fails the `as?` cast and returns null, so content that failed to
        // parse is never decoded again.
        personaCache?.let { return it as? PersonaContent }

        val parsed =
            try {
                PersonaContent.decodeFromJson(content)
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation is not recorded as a parse
                // failure.
                if (e is CancellationException) throw e
                null
            }
        // Storing the ParseFailed marker keeps a null result distinct from the never-parsed state.
        personaCache = parsed ?: ParseFailed

        return parsed
    }

    companion object {
        const val KIND = 30175

        /**
         * Next `created_at` for a new head publish of a persona:
         * `MAX(now(), priorHeadCreatedAt + 1)`, so a new head never sorts at or
         * below a known prior head.
         *
         * Pass `priorHeadCreatedAt = null` when no prior head is known to use
         * `now()` alone.
         */
        fun monotonicCreatedAt(priorHeadCreatedAt: Long?): Long {
            val now = TimeUtils.now()
            // For example, with now = 1000 and a prior head of 1000 this gives 1001, and with a
            // prior head of 900 it gives 1000.
            return if (priorHeadCreatedAt == null) now else maxOf(now, priorHeadCreatedAt + 1L)
        }

        /**
         * Build the tag scaffolding + body for [persona] under [slug]. When
         * [shared], encodes [PersonaContent.forSharedCatalog] as the body and
         * adds the `["shared","true"]` tag.
         */
        fun build(
            persona: PersonaContent,
            slug: String,
            shared: Boolean = false,
            priorHeadCreatedAt: Long? = null,
            createdAt: Long = monotonicCreatedAt(priorHeadCreatedAt),
            initializer: TagArrayBuilder<PersonaEvent>.() -> Unit = {},
        ): EventTemplate<PersonaEvent> {
            val content = if (shared) persona.forSharedCatalog() else persona
            val description = content.encodeToJson()

            val tags =
                TagArrayBuilder<PersonaEvent>()
                    .apply {
                        dTag(slug)
                        // isShared needs exactly one shared tag, so it is added once, before the
                        // initializer's tags.
                        if (shared) addUnique(SharedTag.assemble())

                        initializer()
                    }.build()

            return EventTemplate(createdAt, KIND, tags, description)
        }
    }
}
