package com.bririria.amethyst.commons.decentralizedLists

/**
 * Item templated links. A list item carries a `link` tag whose first value is the
 * `id` of a [UrlTemplate] event; the remaining values substitute the template's
 * placeholders by binding the placeholder name to the item field that carries
 * its value:
 *
 *   ["link", "<url-template id>", "<relay-hint>", "<var>", "<field>", ...]
 *
 * Everything here operates purely on already-parsed tag arrays, so it has no
 * Android/Quartz dependencies. Two invariants hold:
 *
 *  1. Only bindings whose field is in the declared-field set are kept; a link with
 *     a placeholder left without a value is dropped entirely (no best-effort
 *     substitution).
 *  2. HTTPS-only, and the expanded host must equal the template's host.
 */

/**
 * Parses the `link` tags of an item: a tag is kept only when its first value is a
 * 64-hex template id; a binding is kept only when its placeholder is a valid
 * variable name and its field is in [declared]; the relay hint is kept only when
 * it is a `ws://` or `wss://` URL.
 */
fun Array<Array<String>>.linkRefs(declared: Set<String>): List<LinkRef> = buildList {
    for (tag in this@linkRefs) {
        if (tag.size < 2 || tag[0] != LINK_TAG) continue
        if (!HEX64.matches(tag[1])) continue
        val bindings = buildList {
            // Index 0 is the tag name, 1 is the template id and 2 is the relay hint, so binding
            // pairs start at index 3.
            var i = 3
            // A trailing placeholder that has no field after it is ignored.
            while (i + 1 < tag.size) {
                val (placeholder, field) = tag[i] to tag[i + 1]
                // A binding is kept only when its placeholder is well-formed and
                // its field is declared.
                if (VARNAME.matches(placeholder) && field in declared) {
                    add(placeholder to field)
                }
                i += 2
            }
        }
        // The ref is added even with no bindings; any unbound placeholder makes expandTemplate
        // drop it later.
        add(
            LinkRef(
                templateId = tag[1].lowercase(),
                relay = tag.getOrNull(2)?.takeIf { it.startsWith("wss://") || it.startsWith("ws://") },
                bindings = bindings,
            ),
        )
    }
}

/**
 * Builds a [UrlTemplate] from an event's id and tags: `url-template` (required)
 * and `name` (optional, falls back to the HTTPS host). Returns null when the
 * template is missing or blank, or when there is no name and the template has no
 * HTTPS host.
 */
fun urlTemplateOf(id: String, tags: Array<Array<String>>): UrlTemplate? {
    val template = tags.firstOrNull { it.size > 1 && it[0] == URL_TEMPLATE_FIELD }?.get(1)?.trim()
        ?.takeIf { it.isNotEmpty() } ?: return null
    val name = tags.firstOrNull { it.size > 1 && it[0] == "name" }?.get(1)?.trim()
        ?.takeIf { it.isNotEmpty() } ?: httpsHost(template) ?: return null
    return UrlTemplate(id = id, name = name, template = template)
}

/**
 * The template's placeholder variable names, in order of first use, when the
 * template is well-formed: it starts with an `https://` authority, every `{name}`
 * is `[A-Za-z0-9_]+`, and no stray brace remains. An all-literal template yields
 * an empty list; null when malformed.
 */
fun templatePlaceholders(template: String): List<String>? {
    if (!HTTPS_HEAD.containsMatchIn(template)) return null
    // This keeps the order of first use and drops repeats, so "{a}/{b}/{a}" gives [a, b].
    val names = LinkedHashSet<String>()
    for (m in PLACEHOLDER.findAll(template)) {
        val name = m.groupValues[1]
        if (!VARNAME.matches(name)) return null
        names.add(name)
    }
    // Any brace left after removing well-formed placeholders means the braces are unbalanced or
    // nested. For example, "{{a}}" leaves "{}" and is rejected.
    val rest = PLACEHOLDER.replace(template, "")
    return if ('{' in rest || '}' in rest) null else names.toList()
}

/**
 * RFC 3986 percent-encode of one field value: only the unreserved set
 * `A-Za-z0-9-._~` passes through, every other octet is encoded, so a value can
 * never inject a path segment, query, fragment, or extra argument. Applied to
 * bound values only, never to template literals.
 */
fun percentEncode(value: String): String {
    val sb = StringBuilder(value.length)
    for (b in value.encodeToByteArray()) {
        // Bytes are signed, so non-ASCII UTF-8 octets come out negative; masking maps them into
        // 128..255, which is never in UNRESERVED, so they are always encoded.
        val c = (b.toInt() and 0xFF).toChar()
        if (c in UNRESERVED) sb.append(c) else {
            // Each octet becomes two uppercase hex digits. For example, "é" (bytes C3 A9) gives
            // "%C3%A9", and a space gives "%20".
            sb.append('%').append(HEX[(b.toInt() shr 4) and 0xF]).append(HEX[b.toInt() and 0xF])
        }
    }
    return sb.toString()
}

/**
 * The host+port authority of an `https://` URL (lowercased), or null.
 */
fun httpsHost(url: String): String? = HTTPS_HEAD.find(url)?.groupValues?.get(1)?.lowercase()

/**
 * Expands [template] with [values] (placeholder → raw field value). Returns null —
 * drop the link — when the template is malformed, any placeholder has no non-blank
 * value, a value is `.` or `..`, the template has no HTTPS host, or the expanded
 * host differs from the template's host.
 */
fun expandTemplate(template: String, values: Map<String, String?>): String? {
    val names = templatePlaceholders(template) ?: return null
    // A value is unusable if missing/blank OR an inter-dot (`.`/`..`): substituted
    // into a path segment they change URL normalization (e.g. `a/../b` or
    // `a/%2E%2E/b` → `b`), so the link could reach a different path — drop it.
    if (names.any { name ->
            val v = values[name]
            // Trimming first means " .. " is rejected too, matching the trimmed value that gets
            // substituted.
            v == null || v.isBlank() || v.trim().let { it == "." || it == ".." }
        }
    ) {
        return null
    }
    // The `!!` and getValue cannot fail here: every name came from the same PLACEHOLDER matches,
    // and the check above rejected null or blank values. The same trim is applied here and in that
    // check.
    val href = PLACEHOLDER.replace(template) { m -> percentEncode(values.getValue(m.groupValues[1])!!.trim()) }
    // Host guard: the expanded href's host must equal the template's host, taken
    // with every placeholder replaced by a dummy value.
    val templateHost = httpsHost(PLACEHOLDER.replace(template, "x")) ?: return null
    // An encoded value in the authority (for example "%2F") leaves a "%" that the host pattern
    // rejects, so the expansion yields null.
    val expandedHost = httpsHost(href) ?: return null
    return if (expandedHost == templateHost) href else null
}

/**
 * RFC 3986 unreserved set — the only characters left unencoded by [percentEncode]:
 * `A-Za-z0-9` plus `-._~`. Everything else (reserved + unsafe, multibyte → `%XX`
 * per octet) is percent-encoded.
 */
private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

private const val HEX = "0123456789ABCDEF"

/**
 * Resolves the links of one list item: expands each parsed [LinkRef] against the
 * [UrlTemplate]s keyed by template `id`, binding each placeholder to the first
 * non-blank value of its field in [item]. A link whose template is missing, whose
 * expansion fails, or whose href was already produced is left out.
 */
fun itemLinks(
    item: Array<Array<String>>,
    refs: List<LinkRef>,
    templates: Map<String, UrlTemplate>,
): List<DListLink> = buildList {
    for (ref in refs) {
        val template = templates[ref.templateId] ?: continue
        val values = ref.bindings.associate { (placeholder, field) ->
            placeholder to item.firstOrNull { it.size > 1 && it[0] == field && !it[1].isBlank() }?.get(1)
        }
        val href = expandTemplate(template.template, values) ?: continue
        // When two refs expand to the same href, the first template's name is kept.
        if (none { it.href == href }) {
            // expandTemplate only returns an href whose host parsed, so this always yields a host.
            val host = httpsHost(href) ?: continue
            add(DListLink(name = template.name, href = href, host = host))
        }
    }
}

/** The item `link` tag name; first value is the template's `id`. */
const val LINK_TAG = "link"

/** The template event's `url-template` tag field (first value = the URI-Template). */
const val URL_TEMPLATE_FIELD = "url-template"

/** The concept address for URL templates. */
const val URL_TEMPLATES_CONCEPT = "39998:2efaa715bbb46dd5be6b7da8d7700266d11674b913b8178addb5c2e63d987331:url-templates"

/** `https://host[:port]` followed by `/` or the end of the string: the host uses
 *  label characters only and the optional port has 1-5 digits. A userinfo segment
 *  (`@`) is not allowed in the host chars, so `https://u@h/` is rejected. */
private val HTTPS_HEAD = Regex("^https://([A-Za-z0-9.-]+(?::[0-9]{1,5})?)(/|$)", RegexOption.IGNORE_CASE)

private val HEX64 = Regex("^[0-9a-fA-F]{64}$")

/** A placeholder variable name. */
private val VARNAME = Regex("^[A-Za-z0-9_]+$")

/** A `{...}` placeholder body in a template; the name must match [VARNAME]. */
private val PLACEHOLDER = Regex("\\{([^{}]*)\\}")
