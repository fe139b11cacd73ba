package com.bririria.amethyst.commons.util

/** A long token (a key, an offer, an id) shortened to its start and end around an ellipsis; short ones stay whole. */
fun toShortDisplay(value: String): String = if (value.length <= 20) value else value.take(10) + "…" + value.takeLast(8)
