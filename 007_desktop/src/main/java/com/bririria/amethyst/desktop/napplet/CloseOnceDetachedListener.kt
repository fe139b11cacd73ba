/*
 * Watches a component's hierarchy and runs a close callback the first time the component stops
 * being displayable.
 */
package com.bririria.amethyst.desktop.napplet

import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

/**
 * Runs [closeOnce] once the component is no longer displayable, then
 * stops listening.
 */
class CloseOnceDetachedListener(
    private val component: Component,
    private val closeOnce: () -> Unit,
) : HierarchyListener {
    override fun hierarchyChanged(e: HierarchyEvent) {
        // changeFlags is a bitmask, so other hierarchy changes such as reparenting are skipped
        // here.
        if (e.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L) {
            if (!component.isDisplayable) {
                // Removing the listener before the callback stops later events from running it
                // again.
                component.removeHierarchyListener(this)
                closeOnce()
            }
        }
    }
}
