package com.bririria.amethyst.commons.model

import kotlinx.serialization.Serializable

/**
 * Account-level call preferences.
 *
 * [callsEnabled] defaults to `true`, so calls are enabled unless the user turns them off.
 */
@Serializable
class AccountCallPreferencesInternal(
    val callsEnabled: Boolean = true,
)
