package com.bririria.quartz.buzz

/** Cached in place of a parsed body whose parse failed, so it is not parsed again. */
object ParseFailed
