package com.bririria.cordn.client

/**
 * What running a group against a given coordinator exposes, worked out of
 * flags this client already holds.
 */
data class GroupExposure(
    val coordinator: String,
    /** Your groups on this coordinator; more than one means they can be linked. */
    val linkedGroupCount: Int,
    val joinedFromShareLink: Boolean,
    val publishedKeyPackage: Boolean,
    val encryptionPinned: Boolean,
) {
    /** The operator learns nothing about message bodies. */
    val content: ExposureLevel = ExposureLevel.NONE

    /** Membership is always identified. */
    val membership: ExposureLevel = ExposureLevel.IDENTIFIED

    /** Messaging is pseudonymous. */
    val messaging: ExposureLevel = ExposureLevel.PSEUDONYMOUS

    /**
     * Always has 3 to 6 entries in this fixed order. Pinned, one group and no key package gives
     * three notes.
     */
    fun notes(): List<ExposureNote> =
        buildList {
            // Listed first.
            if (!encryptionPinned) add(ExposureNote.ENCRYPTION_NOT_PINNED)
            add(ExposureNote.MEMBERSHIP_IS_IDENTIFIED)
            // Zero or one group adds nothing.
            if (linkedGroupCount > 1) add(ExposureNote.GROUPS_LINKED_BY_SESSION)
            add(ExposureNote.SINGLE_OPERATOR_HOLDS_HISTORY)
            if (publishedKeyPackage) add(ExposureNote.PUBLICATION_IS_A_SIGNED_RECORD)
            add(ExposureNote.MESSAGE_SIZES_UNPADDED)
        }
}
