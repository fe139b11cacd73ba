package com.bririria.quartz.cordn.spec02Envelopes

import kotlinx.serialization.Serializable

/** A file attached to a group message: where the encrypted blob is and how to open it. */
@Serializable
data class CordnAttachment(
    val url: String,
    val mimeType: String?,
    val name: String,
    val size: Long,
    val sha256: String,
    val key: String,
)

/** The inner message of the group, as its author wrote it. */
@Serializable
data class CordnEnvelope(
    val id: String,
    val pubKey: String,
    val createdAt: Long,
    val body: String? = null,
    val refs: CordnMessageReferences = CordnMessageReferences(),
    val attachment: CordnAttachment? = null,
)

/** A message the coordinator delivered to the group, at position [cursor] of its log. */
@Serializable
data class CordnDeliveredMessage(
    val envelope: CordnEnvelope,
    val cursor: Long,
) {
    /** The reference other messages use to point at this one. */
    fun target(): CordnMessageReferences.Target = CordnMessageReferences.Target(envelope.id, envelope.pubKey)
}
