package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

/** Resolves a list position to its item key. */
internal fun itemKey(
    items: List<Any?>,
    key: (Any?) -> Any,
): (Int) -> Any =
    { index ->
        items[index].let(key)
    }
