package com.bririria.amethyst.desktop.platform

import java.awt.Dialog
import java.awt.EventQueue
import java.awt.Window

import javax.swing.JDialog

/**
 * A JDialog whose peer is only removed on the event dispatch thread; removeNotify calls from
 * any other thread are ignored.
 */
class WaylandDialog(
    owner: Window?,
    modality: Dialog.ModalityType,
) : JDialog(owner, modality) {
    override fun removeNotify() {
        // Calls from other threads are skipped and the peer stays in place until a removeNotify
        // arrives on the EDT.
        if (EventQueue.isDispatchThread()) super.removeNotify()
    }
}
