package com.bririria.amethyst.desktop.ui.scheduledposts

// Default per-item lambda that yields null for every item.
internal val DefaultItemKey: (Any?) -> Any? = { null }
