/*
 * Formats the gap between two times in seconds as a signed, truncated count of days, hours or
 * minutes with a loaded unit suffix, or the loaded "now" text.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.d
import com.bririria.amethyst.commons.resources.h
import com.bririria.amethyst.commons.resources.m
import com.bririria.amethyst.commons.resources.now
import com.bririria.amethyst.commons.ui.loadStringRes

actual suspend fun relativeTimeSpan(
    targetSeconds: Long,
    nowSeconds: Long,
    dayResolution: Boolean,
): String {
    val diff = targetSeconds - nowSeconds
    val span = kotlin.math.abs(diff)
    val sign = if (diff < 0) "-" else "+"
    return when {
        // Integer division truncates, so a target 90,000 seconds ahead gives "+1" days.
        span >= 86_400 -> "$sign${span / 86_400}" + loadStringRes(Res.string.d)
        // With day resolution, any gap under a day reads as now.
        dayResolution -> loadStringRes(Res.string.now)
        span >= 3_600 -> "$sign${span / 3_600}" + loadStringRes(Res.string.h)
        span >= 60 -> "$sign${span / 60}" + loadStringRes(Res.string.m)
        else -> loadStringRes(Res.string.now)
    }
}
