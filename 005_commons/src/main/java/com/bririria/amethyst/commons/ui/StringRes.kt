package com.bririria.amethyst.commons.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The resource strings take their arguments as `%1$s` / `%1$d`; a null argument is shown as the text "null", as
 * String.format would. With no arguments the library's plain form is used, which leaves the text as written.
 */
private fun Array<out Any?>.asArgs(): Array<Any> = Array(size) { this[it].toString() }

/** The text of [resource] in the current locale, with [formatArgs] filled in. */
@Composable
fun stringRes(
    resource: StringResource,
    vararg formatArgs: Any?,
): String = if (formatArgs.isEmpty()) stringResource(resource) else stringResource(resource, *formatArgs.asArgs())

/** The same as [stringRes], called on the resource: `Res.string.close.stringRes()`. */
@JvmName("stringResOf")
@Composable
fun StringResource.stringRes(vararg formatArgs: Any?): String =
    if (formatArgs.isEmpty()) stringResource(this) else stringResource(this, *formatArgs.asArgs())

/** The plural form of [resource] that fits [quantity], with [formatArgs] filled in. */
@Composable
fun pluralStringRes(
    resource: PluralStringResource,
    quantity: Int,
    vararg formatArgs: Any?,
): String = pluralStringResource(resource, quantity, *formatArgs.asArgs())

/** Loads the text of [resource] outside composition (view models, notices, notifications). */
suspend fun loadStringRes(
    resource: StringResource,
    vararg formatArgs: Any?,
): String = if (formatArgs.isEmpty()) getString(resource) else getString(resource, *formatArgs.asArgs())

/** The same as [loadStringRes], called on the resource: `Res.string.copied_to_clipboard.loadStringRes()`. */
@JvmName("loadStringResOf")
suspend fun StringResource.loadStringRes(vararg formatArgs: Any?): String =
    if (formatArgs.isEmpty()) getString(this) else getString(this, *formatArgs.asArgs())

/** Loads the plural form of [resource] that fits [quantity] outside composition. */
suspend fun loadPluralStringRes(
    resource: PluralStringResource,
    quantity: Int,
    vararg formatArgs: Any?,
): String = getPluralString(resource, quantity, *formatArgs.asArgs())

/**
 * The painter of the drawable [resource]. The callers pass their call site's number as [callSite]; the library's
 * loader caches painters by resource, so the number does not change what is drawn.
 */
@Composable
fun painterRes(
    resource: DrawableResource,
    callSite: Int,
): Painter = painterResource(resource)
