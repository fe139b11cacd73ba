package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

/** The span from [nowSeconds] to [targetSeconds], short: "+2d", "-3h", "now"; whole days only with [dayResolution]. */
expect suspend fun relativeTimeSpan(
    targetSeconds: Long,
    nowSeconds: Long,
    dayResolution: Boolean,
): String
