/*
 * A polymorphic JSON type: the names nostr and web tag each stored entry. id puts the same word in
 * front of the key, so a coordinate and a URL with equal text never share an id.
 */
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
        /**
         * For example, coordinate 1:ab:x gives the id nostr:1:ab:x.
         */
        override val id: String get() = "nostr:$coordinate"
    }

    /** A web page, named by its [url] (the browser's star). [addedAt] is in milliseconds. */
    @Serializable
    @SerialName("web")
    data class WebApp(
        val url: String,
        val name: String,
        val addedAt: Long,
        val iconUrl: String? = null,
    ) : FavoriteApp() {
        override val id: String get() = "web:$url"
    }
}
