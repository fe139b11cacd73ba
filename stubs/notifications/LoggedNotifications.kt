// Stand-in for the desktop's notification area where the machine has no system tray (e.g. under
// Xvfb): each notification is written as one line on standard error.
package com.bririria.stubs.notifications

import com.bririria.amethyst.commons.moderation.notifications.NotificationSpec

object LoggedNotifications {
    fun show(spec: NotificationSpec) {
        System.err.println("I/Notifications: ${spec.kind} [${spec.id}] ${spec.title}: ${spec.body}")
    }
}
