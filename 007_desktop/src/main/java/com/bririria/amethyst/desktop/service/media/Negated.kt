/*
 * Suspending predicate that returns the logical inverse of its Boolean argument.
 */
package com.bririria.amethyst.desktop.service.media

private suspend fun negated(value: Boolean) = !value
