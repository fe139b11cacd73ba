/*
 * Reads a kind-4454 request for the user's encryption key. The client name and authorization code
 * come from the first tag of each name with a non-blank value.
 */
package com.bririria.quartz.experimental.decoupling.transfer.request

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A new device's request for the user's encryption key (decoupled encryption, kind 4454): the
 * requesting `client`, the device's key (`P`) and the authorization `code` shown on both devices.
 */
@Immutable
class EncryptionKeyRequestEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun clientName(): String? = value("client")

    fun authorizationCode(): String? = value("code")

    /**
     * A tag with a blank value is skipped, so a later tag of the same name can supply the value. A
     * missing value gives null.
     */
    private fun value(name: String): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == name && it.isNotBlank() } }

    companion object {
        const val KIND = 4454
    }
}
