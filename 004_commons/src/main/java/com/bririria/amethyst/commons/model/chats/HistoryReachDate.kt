package com.bririria.amethyst.commons.model.chats

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** How far back a chat's archive reaches, [epochSeconds] as a medium date in the user's zone. */
fun formatHistoryReachDate(epochSeconds: Long): String = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
