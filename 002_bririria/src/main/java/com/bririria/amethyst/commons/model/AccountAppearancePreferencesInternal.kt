/*
 * Serializable appearance settings with an optional accentColor string that defaults to null.
 */
package com.bririria.amethyst.commons.model

import kotlinx.serialization.Serializable

@Serializable
class AccountAppearancePreferencesInternal(
    val accentColor: String? = null,
)
