package com.bririria.amethyst.commons.model.topNavFeeds

import kotlinx.serialization.Serializable

/** The follow list a feed is filtered by: the account's own events, or everyone's. */
@Serializable
sealed interface TopFilter {
    @Serializable
    data object Mine : TopFilter

    @Serializable
    data object Global : TopFilter
}
