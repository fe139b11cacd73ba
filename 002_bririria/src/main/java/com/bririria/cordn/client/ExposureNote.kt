package com.bririria.cordn.client

/**
 * The individual findings listed by [GroupExposure.notes].
 */
enum class ExposureNote {
    /**
     * The operator knows which npub these membership records name.
     *
     * Always listed, even though it is the obvious conclusion.
     */
    MEMBERSHIP_IS_IDENTIFIED,

    /**
     * Someone can link your groups on this coordinator without reading any of
     * them. Only listed when there is more than one.
     */
    GROUPS_LINKED_BY_SESSION,

    /** A single operator holds the group's history. */
    SINGLE_OPERATOR_HOLDS_HISTORY,

    /** A published key package is a signed public record. */
    PUBLICATION_IS_A_SIGNED_RECORD,

    /** Message sizes are not padded, so their length is visible. */
    MESSAGE_SIZES_UNPADDED,

    /** Nobody has confirmed that members agree on how this group is encrypted. */
    ENCRYPTION_NOT_PINNED,
}
