package com.bririria.amethyst.commons.decentralizedLists

const val LINK_TAG = "link"
const val URL_TEMPLATES_CONCEPT =
    "39998:2efaa715bbb46dd5be6b7da8d7700266d11674b913b8178addb5c2e63d987331:url-templates"

/** Tag name carrying the `https://` template on a URL-template concept. */
const val URL_TEMPLATE_FIELD = "url-template"

private val HEX64 = Regex("^[0-9a-fA-F]{64}$")
private val VARNAME = Regex("^[A-Za-z0-9_]+$")

private val PLACEHOLDER = Regex("\\{([^{}]*)\\}")
/**
 * The host must be followed by "/" or the end, so userinfo such as "@" fails the match.
 */
private val HTTPS_HEAD = Regex("^https://([A-Za-z0-9.-]+(?::[0-9]{1,5})?)(/|$)", RegexOption.IGNORE_CASE)

// RFC 3986 unreserved characters, the only ones left unencoded.
private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
private const val HEX = "0123456789ABCDEF"

/** `link` tags pointing at a URL-template concept by its 64-hex id, dropping any binding whose field
 * isn't a declared one (so one stray tag can't sink the rest). */
fun Array<Array<String>>.linkRefs(declared: Set<String>): List<LinkRef> =
    mapNotNull { t ->
        if (t.size < 2 || t[0] != LINK_TAG || !HEX64.matches(t[1])) return@mapNotNull null
        // Index 2 is the relay slot, so name/field pairs start at 3; stopping at size - 1 keeps i
        // + 1 in range and ignores an unpaired trailing element.
        val bindings =
            (3 until t.size - 1 step 2).mapNotNull { i ->
                if (VARNAME.matches(t[i]) && t[i + 1] in declared) t[i] to t[i + 1] else null
            }
        LinkRef(t[1].lowercase(), t.getOrNull(2)?.takeIf { it.startsWith("wss://") || it.startsWith("ws://") }, bindings)
    }

/** A URL-template concept's display name (`name`, else the host of its template) and its
 * `url-template` value. Null if it has no usable template or name. */
fun urlTemplateOf(
    id: String,
    tags: Array<Array<String>>,
): UrlTemplate? {
    val template = tags.firstOrNull { it.size > 1 && it[0] == URL_TEMPLATE_FIELD }?.get(1)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val name =
        tags.firstOrNull { it.size > 1 && it[0] == "name" }?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
            ?: httpsHost(template)
            ?: return null
    return UrlTemplate(id, name, template)
}

/**
 * The ordered, de-duplicated placeholder set if [template] is an `https://` template with only
 * well-formed single-brace `{var}` placeholders, else null.
 */
fun templatePlaceholders(template: String): List<String>? {
    HTTPS_HEAD.find(template) ?: return null
    val seen = LinkedHashSet<String>()
    // One bad name such as "{}" or "{a-b}" rejects the whole template.
    for (m in PLACEHOLDER.findAll(template)) seen.add(m.groupValues[1].takeIf { VARNAME.matches(it) } ?: return null)
    val remainder = PLACEHOLDER.replace(template, "")
    // Any brace left after removing well-formed placeholders means it was unmatched, nested or
    // doubled.
    if (remainder.contains('{') || remainder.contains('}')) return null // unmatched/nested/malformed/multi-brace
    return seen.toList()
}

/** RFC 3986 percent-encoding: unreserved characters are literal; every other UTF-8 byte is %-escaped. */
fun percentEncode(value: String): String {
    val out = StringBuilder(value.length)
    for (b in value.encodeToByteArray()) {
        val c = b.toInt().and(0xFF).toChar()
        // Bytes at or above 0x80 become chars outside UNRESERVED, so every multi-byte UTF-8
        // sequence is escaped, e.g. "é" becomes "%C3%A9" and a space becomes "%20".
        if (c in UNRESERVED) out.append(c) else out.append('%').append(HEX[b.toInt().and(0xFF) shr 4]).append(HEX[b.toInt().and(0xFF) and 0xF])
    }
    return out.toString()
}

fun httpsHost(url: String): String? = HTTPS_HEAD.find(url)?.groupValues?.get(1)?.lowercase()

/**
 * Expand [template] with [values], or null if it isn't a valid https template, a placeholder is
 * unbound or blank, a value is `.`/`..` (path-traversal guard), or the expanded host differs from the
 * template host.
 */
fun expandTemplate(
    template: String,
    values: Map<String, String>,
): String? {
    val names = templatePlaceholders(template) ?: return null
    // Values are trimmed before this check and before encoding, so " .. " is rejected like "..".
    if (names.any { values[it].let { v -> v.isNullOrBlank() || v.trim() == "." || v.trim() == ".." } }) return null
    val expanded = PLACEHOLDER.replace(template) { m -> percentEncode(values.getValue(m.groupValues[1]).trim()) }
    val placeholderFree = PLACEHOLDER.replace(template, "x")
    val templateHost = httpsHost(placeholderFree) ?: return null
    return if (httpsHost(expanded) == templateHost) expanded else null
}

/**
 * The links an item unlocks: for each [LinkRef] whose id resolves to a known [UrlTemplate], fill its
 * bindings from the item's own non-blank tags. A ref with an unbound / invalid / host-mismatched value
 * yields no link, so one bad field never sinks the rest. Duplicate links are dropped.
 */
fun itemLinks(
    item: Array<Array<String>>,
    refs: List<LinkRef>,
    templates: Map<String, UrlTemplate>,
): List<DListLink> =
    refs.mapNotNull { ref ->
        val template = templates[ref.templateId] ?: return@mapNotNull null
        // Missing fields map to null so expandTemplate rejects them as unbound.
        val vars =
            ref.bindings.associate { (name, field) ->
                name to item.firstOrNull { it.size > 1 && it[0] == field && it[1].isNotBlank() }?.get(1)
            }
        // The map may hold nulls; expandTemplate treats them as unbound before getValue is
        // reached.
        @Suppress("UNCHECKED_CAST")
        val url = expandTemplate(template.template, vars as Map<String, String>) ?: return@mapNotNull null
        DListLink(template.name, url, httpsHost(url) ?: return@mapNotNull null)
    }.distinctBy { it.href }
