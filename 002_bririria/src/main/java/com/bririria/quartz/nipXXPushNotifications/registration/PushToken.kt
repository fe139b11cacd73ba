package com.bririria.quartz.nipXXPushNotifications.registration

import kotlinx.serialization.Serializable

/**
 * Per-install push token bundle.
 *
 * Wire shape:
 * ```
 * { "token": <opaque-string>, "timezoneOffsetMinutes": <i32?> }
 * ```
 *
 * @property token opaque routing identifier, such as an FCM or APNs
 *   device token.
 * @property timezoneOffsetMinutes optional UTC offset in minutes.
 */
@Serializable
data class PushToken(
    val token: String,
    val timezoneOffsetMinutes: Int? = null,
)
