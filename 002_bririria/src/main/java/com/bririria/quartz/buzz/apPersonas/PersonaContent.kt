/*
 * Serializes a persona through one shared Json configuration. Decoding ignores unknown keys, and
 * encoding omits null fields. So forSharedCatalog followed by encodeToJson leaves no
 * respond_to_allowlist key in the output.
 */
package com.bririria.quartz.buzz.apPersonas

import androidx.compose.runtime.Immutable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The JSON body of a persona (kind 30175): how an agent presents itself and whom it answers.
 */
@Serializable
@Immutable
data class PersonaContent(
    @SerialName("display_name") val displayName: String? = null,
    val description: String? = null,
    @SerialName("system_prompt") val systemPrompt: String? = null,
    /** Pubkeys the agent answers; null answers everyone. */
    @SerialName("respond_to_allowlist") val respondToAllowlist: List<String>? = null,
    val model: String? = null,
    val provider: String? = null,
    val runtime: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("thread_sessions") val threadSessions: Boolean? = null,
) {
    /** The persona as shared with others: without the owner's own allowlist. */
    fun forSharedCatalog(): PersonaContent = copy(respondToAllowlist = null)

    /**
     * Null fields are left out, not written as null.
     */
    fun encodeToJson(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json =
            Json {
                // Lets bodies with extra fields still decode.
                ignoreUnknownKeys = true
                explicitNulls = false
            }

        /** Throws on malformed JSON. */
        fun decodeFromJson(content: String): PersonaContent = json.decodeFromString(serializer(), content)
    }
}
