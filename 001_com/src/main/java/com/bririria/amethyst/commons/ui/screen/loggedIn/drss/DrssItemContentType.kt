package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

/** Resolves a list position to its content type. */
internal fun itemContentType(
    items: List<Any?>,
    contentType: (Any?) -> Any,
): (Int) -> Any? =
    { index ->
        items[index].let(contentType)
    }
