package com.bririria.quartz.nip31Alts

import com.bririria.quartz.nip01Core.core.TagArrayBuilder

/** NIP-31: replaces the `alt` tag, the human summary of an event a client cannot show. */
fun <T> TagArrayBuilder<T>.alt(summary: String) = remove("alt").add(arrayOf("alt", summary))
