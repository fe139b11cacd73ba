package com.bririria.amethyst.desktop.app

import com.bririria.amethyst.commons.moderation.notifications.NotificationSpec
import com.bririria.amethyst.commons.moderation.notifications.SendResult
import com.bririria.stubs.notifications.LoggedNotifications
import kotlinx.coroutines.flow.MutableStateFlow
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

/**
 * The desktop's notifications: the user's [settings], and the [dispatcher] that posts them to the
 * system tray, or to [LoggedNotifications] (standard error) where the desktop has no tray.
 */
class DesktopNotifications(
    val settings: DesktopNotificationSettings = DesktopNotificationSettings(),
    show: (NotificationSpec) -> Unit = trayOrLog(),
) {
    val dispatcher = NotificationDispatcher(show)
}

/** Whether notifications are on, and the Do Not Disturb window that holds them back. */
class DesktopNotificationSettings {
    val enabled = MutableStateFlow(true)
    val dnd = MutableStateFlow(DoNotDisturb())
}

/** Do Not Disturb until [untilSeconds] (Unix seconds); 0 is off. */
data class DoNotDisturb(
    val untilSeconds: Long = 0,
) {
    fun isActive(now: Long): Boolean = now < untilSeconds
}

/** Posts notifications through [show]; a failure comes back as [SendResult.Failed]. */
class NotificationDispatcher(
    private val show: (NotificationSpec) -> Unit,
) {
    fun send(spec: NotificationSpec): SendResult =
        try {
            show(spec)
            SendResult.Sent
        } catch (e: Exception) {
            SendResult.Failed(e)
        }
}

/** An icon in the system tray that shows each notification as its message, where the desktop has a tray. */
private fun trayOrLog(): (NotificationSpec) -> Unit {
    if (!SystemTray.isSupported()) return LoggedNotifications::show
    val icon by lazy {
        TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = java.awt.Color(0x7B, 0x1F, 0xA2); fillRect(0, 0, 16, 16) } }, "Amethyst")
            .also { SystemTray.getSystemTray().add(it) }
    }
    return { spec -> icon.displayMessage(spec.title, spec.body, TrayIcon.MessageType.INFO) }
}
