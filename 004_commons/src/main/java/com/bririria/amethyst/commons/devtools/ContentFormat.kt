package com.bririria.amethyst.commons.devtools

/** The shape of an inspected event's `content`. */
enum class ContentFormat {
    /**
     * Reordering these entries changes each entry's ordinal value.
     */
    EMPTY,
    JSON_OBJECT,
    JSON_ARRAY,
    ENCRYPTED,
    TEXT,
}
