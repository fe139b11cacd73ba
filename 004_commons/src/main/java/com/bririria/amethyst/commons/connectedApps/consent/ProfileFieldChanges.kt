package com.bririria.amethyst.commons.connectedApps.consent

/**
 * What a profile signing prompt needs to show a person: which fields the event changes, and which
 * it deletes. [removesData] is the prompt's warning as a single flag.
 */
class ProfileFieldChanges(
    val changed: List<ProfileField>,
    val removed: List<ProfileField>,
    val removesData: Boolean,
)
