package com.bririria.amethyst.commons.notices

/**
 * Notices for one-shot user-facing messages.
 *
 * Pure data, no localization. A [UserNoticeResolver] turns them into a title
 * and a message.
 */
sealed interface UserNotice
