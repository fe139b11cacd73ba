/*
 * Suspending identity on a Boolean, passed to first to await true.
 */
package com.bririria.amethyst.desktop.service.media

internal suspend fun isTrue(value: Boolean) = value
