package com.bririria.amethyst.commons.search

/** How search results are ordered; [SearchResultSorter] applies it. */
enum class SearchSortOrder {
    /** Newest events first. */
    NEWEST,

    /** Oldest events first. */
    OLDEST,

    /** Best text match first (see [SearchResultSorter.scoreEvent]). */
    RELEVANCE,

    /** Most popular first; without engagement counts this is newest first. */
    POPULAR,

    /** People by display name, A to Z. */
    NAME_AZ,

    /** People by display name, Z to A. */
    NAME_ZA,
}
