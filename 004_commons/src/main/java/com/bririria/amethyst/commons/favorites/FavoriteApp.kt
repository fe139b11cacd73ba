package com.bririria.amethyst.commons.favorites

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An app the user starred; [id] names it among the favorites. */
@Serializable
sealed class FavoriteApp {
    abstract val id: String

    /** A Nostr app, named by the address (`kind:pubkey:d`) of its manifest. [addedAt] is in milliseconds. */
    @Serializable
    @SerialName("nostr")
    data class NostrApp(
        val coordinate: String,
        val name: String,
        val addedAt: Long,
        val iconUrl: String? = null,
    ) : FavoriteApp() {
        override val id: String get() = "nostr:$coordinate"
    }
}
