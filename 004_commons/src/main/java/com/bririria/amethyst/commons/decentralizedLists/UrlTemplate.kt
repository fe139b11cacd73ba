package com.bririria.amethyst.commons.decentralizedLists

/**
 * A concept that declares a public web lookup URL pattern via an `https://` `url-template` tag.
 * [id] is the concept a `link` tag points at; [name] is the `name` tag (or the host fallback, via
 * `urlTemplateOf` in LinkTemplates.kt); [template] is the `https://` template (placeholders are
 * `[A-Za-z0-9_]` variables in single braces).
 */
data class UrlTemplate(
    val id: String,
    val name: String,
    val template: String,
)
