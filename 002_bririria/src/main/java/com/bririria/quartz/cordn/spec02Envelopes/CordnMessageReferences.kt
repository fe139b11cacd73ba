/*
 * The references a group envelope carries to other envelopes. isAnnotation excludes reply, so a
 * reply still shows as a chat row. A pin with no pinTarget still counts as an annotation, yet
 * CordnAnnotationIndex applies no pin change for it.
 */
package com.bririria.quartz.cordn.spec02Envelopes

import kotlinx.serialization.Serializable

/**
 * What a group message says about earlier messages: the one it replies to, reacts to, replaces
 * (an edit), deletes, or pins and unpins.
 */
@Serializable
data class CordnMessageReferences(
    val reply: Target? = null,
    val react: Target? = null,
    val edit: Target? = null,
    val delete: Target? = null,
    val pin: PinOp? = null,
    val pinTarget: Target? = null,
) {
    /** A message named by its envelope id and author. */
    @Serializable
    data class Target(
        val id: String,
        val pubKey: String,
    )

    /**
     * ADD records a pin on pinTarget; REMOVE drops any pin it has.
     */
    enum class PinOp { ADD, REMOVE }

    /** True when the message is an annotation of another one rather than a row of the chat. */
    val isAnnotation: Boolean
        get() = react != null || edit != null || delete != null || pin != null
}
