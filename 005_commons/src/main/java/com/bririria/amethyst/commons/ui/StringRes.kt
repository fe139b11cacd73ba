package com.bririria.amethyst.commons.ui

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The resource strings take their arguments as `%1$s` / `%1$d`; a null argument is shown as the text "null", as
 * String.format would.
 */
private fun Array<out Any?>.asArgs(): Array<Any> = Array(size) { this[it].toString() }

/** The text of [resource] in the current locale, with [formatArgs] filled in. */
@Composable
fun stringRes(
    resource: StringResource,
    vararg formatArgs: Any?,
): String = stringResource(resource, *formatArgs.asArgs())

/** The same as [stringRes], called on the resource: `Res.string.close.stringRes()`. */
@JvmName("stringResOf")
@Composable
fun StringResource.stringRes(vararg formatArgs: Any?): String = stringResource(this, *formatArgs.asArgs())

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
): String = getString(resource, *formatArgs.asArgs())

/** The same as [loadStringRes], called on the resource: `Res.string.copied_to_clipboard.loadStringRes()`. */
@JvmName("loadStringResOf")
suspend fun StringResource.loadStringRes(vararg formatArgs: Any?): String = getString(this, *formatArgs.asArgs())

/** Loads the plural form of [resource] that fits [quantity] outside composition. */
suspend fun loadPluralStringRes(
    resource: PluralStringResource,
    quantity: Int,
    vararg formatArgs: Any?,
): String = getPluralString(resource, quantity, *formatArgs.asArgs())
