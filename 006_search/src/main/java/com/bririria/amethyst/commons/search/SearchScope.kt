package com.bririria.amethyst.commons.search

/** Filter scope for search results. */
enum class SearchScope {
    /** Search all event types and people. */
    ALL,

    /** Search only people (user profiles). */
    PEOPLE,

    /** Search only notes/events. */
    NOTES,
}
