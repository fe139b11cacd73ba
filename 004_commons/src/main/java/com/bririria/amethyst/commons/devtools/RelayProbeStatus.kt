package com.bririria.amethyst.commons.devtools

/** What one relay of a probe did with the filter. */
enum class RelayProbeStatus {
    /** Queued behind the other relays. */
    WAITING,

    /** Not dialled: the local policy wants it reached through Tor. */
    WAITING_FOR_TOR,

    /** Asked, no answer yet. */
    QUERYING,

    /** Returned at least one matching event. */
    FOUND,

    /** Answered that it holds none (EOSE with no event). */
    EMPTY,

    /** Gave no end of stored events before the deadline. */
    TIMEOUT,

    /** Asked for an authentication it did not get. */
    AUTH_REQUIRED,

    /** Closed the subscription. */
    REFUSED,

    /** Could not be reached. */
    OFFLINE,
}
