package com.bririria.amethyst.commons.devtools

/** Anomalies [EventInspector] flags on a parsed event. */
enum class EventIssue {
    /** `id` does not match the event's own serialization. */
    ID_MISMATCH,

    /** `sig` is not a valid signature over `id` by `pubkey`. */
    BAD_SIGNATURE,

    /** `created_at` is more than 15 minutes in the future. */
    CREATED_IN_FUTURE,

    /** `kind` is not in the [KindNames] table (not necessarily invalid, but worth a look). */
    UNKNOWN_KIND,
}
