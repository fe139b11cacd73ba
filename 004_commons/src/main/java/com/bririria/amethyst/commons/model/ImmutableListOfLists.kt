/*
 * Wraps the given arrays themselves, with no copying or checking, so callers must leave them
 * unchanged after wrapping.
 */
package com.bririria.amethyst.commons.model

import androidx.compose.runtime.Immutable

/** An event's tags (or any list of lists) that Compose can treat as stable: the arrays are never changed. */
@Immutable
class ImmutableListOfLists<T>(
    val lists: Array<Array<T>>,
)

/** The shared empty tag list. */
val emptyTagList = ImmutableListOfLists<String>(emptyArray())

/**
 * Wraps the receiver as it is, with no copy.
 */
fun Array<Array<String>>.toImmutableListOfLists(): ImmutableListOfLists<String> = ImmutableListOfLists(this)
