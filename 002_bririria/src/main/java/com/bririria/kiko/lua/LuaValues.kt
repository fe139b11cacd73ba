package com.bririria.kiko.lua

/** An empty (zero-value) result for a call with no result expressions. */
internal val NONE: List<Any?> = emptyList()
/** Max number of traceback frames. */
internal const val MAX_TRACE = 8
