package com.bririria.amethyst.commons.connectedApps.consent

/**
 * The kind 0 profile fields a consent prompt can describe. The order of this enum is also the
 * order the fields are listed in.
 */
enum class ProfileField {
    /**
     * Reordering these entries reorders how the fields are listed.
     */
    NAME,
    DISPLAY_NAME,
    PICTURE,
    BANNER,
    ABOUT,
    WEBSITE,
    NIP05,
    LIGHTNING,
    ;
}
