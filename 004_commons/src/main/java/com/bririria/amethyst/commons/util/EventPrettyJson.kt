package com.bririria.amethyst.commons.util

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.kite.KiteWriter

/** The event's JSON, indented for reading. */
fun Event.toPrettyJson(): String = KiteWriter.toPrettyJson(this)
