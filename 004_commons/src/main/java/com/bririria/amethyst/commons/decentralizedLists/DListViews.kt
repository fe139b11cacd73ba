/*
 * Turns the tags of a decentralized list's header and of its items into view models.
 * dListHeaderView reads the header's names, fields, hints, links and pointers. dListItemView uses
 * that header to decide which item tags fill the title, summary and image, which become facts or
 * extended fields, and which are undeclared or missing. Single values are read through values,
 * which keeps only trimmed, non-empty second elements.
 */
package com.bririria.amethyst.commons.decentralizedLists

import com.bririria.quartz.experimental.decentralizedLists.header.FieldDeclaration
import com.bririria.quartz.experimental.decentralizedLists.header.tags.DisplayHint
import com.bririria.quartz.nip01Core.core.Address

/** Tag of a list header (kind 39998) declaring one item field: `field` [name, requirement, type]. */
const val FIELD_TAG = "field"

/** Tag of a list header naming the item field that fills a display role: `display` [role, field]. */
const val DISPLAY_TAG = "display"

/** Display roles the view places itself; a hint of any other role shows its field among the item's facts. */
private val PLACED_ROLES = setOf("title", "summary", "image")

/** Item tags that address or file the item rather than describe it. */
private val STRUCTURAL_TAGS = setOf("d", "z", "a", LINK_TAG, "alt", "client")

/**
 * Every trimmed, non-empty value of the tags with this name, in tag order. Example: [["t"," a
 * "],["t",""],["t"]] gives ["a"].
 */
private fun Array<Array<String>>.values(name: String): List<String> =
    mapNotNull { if (it.size > 1 && it[0] == name) it[1].trim().takeIf { v -> v.isNotEmpty() } else null }

/**
 * The display view of a list header's tags: `names` [singular, plural], `description`, `image`, its
 * declared fields, display hints, `link` templates and `a` pointers; null without a `names` tag.
 * A header that points at no community definition (kind 39998) is unaffiliated.
 */
fun dListHeaderView(tags: Array<Array<String>>): DListHeaderView? {
    // A names tag needs both a singular and a plural; without one there is no header view.
    val names = tags.firstOrNull { it.size > 2 && it[0] == "names" } ?: return null
    val fields =
        tags.mapNotNull {
            // A field tag with no requirement or type defaults to optional and string, and a blank
            // name is skipped. Example: ["field","phone"] declares phone as an optional string.
            if (it.size > 1 && it[0] == FIELD_TAG && it[1].isNotBlank()) FieldDeclaration(it[1], it.getOrElse(2) { "optional" }, it.getOrElse(3) { "string" }) else null
        }
    val pointers = tags.values("a")
    // Only the first description and image count, and an image that is not an http(s) URL is
    // dropped. A display tag with a missing or blank field becomes a hint with a null field. Links
    // are read against the declared field names. The header is unaffiliated when no a pointer
    // parses as an address of kind 39998.
    return DListHeaderView(
        singular = names[1],
        plural = names[2],
        description = tags.values("description").firstOrNull(),
        image = httpUrl(tags.values("image").firstOrNull()),
        fields = fields,
        hints = tags.mapNotNull { if (it.size > 1 && it[0] == DISPLAY_TAG) DisplayHint(it[1], it.getOrNull(2)?.takeIf { f -> f.isNotBlank() }) else null },
        links = tags.linkRefs(fields.mapTo(HashSet()) { it.name }),
        pointers = pointers,
        unaffiliated = pointers.none { Address.parse(it)?.kind == 39998 },
    )
}

/**
 * An item's view under [header]: the fields its display hints name fill the title, summary and
 * image (the `title` tag and the content otherwise); the declared fields other hints name are its
 * facts, the other declared fields it carries go to the extended section, each linked by its type;
 * required ones it lacks are missing; other descriptive tags are undeclared. Without a header every descriptive tag is undeclared.
 */
fun dListItemView(
    tags: Array<Array<String>>,
    content: String,
    header: DListHeaderView?,
): DListItemView {
    // Null for every role when there is no header.
    fun hinted(role: String): String? = header?.hint(role)
    // Without a title hint, the item's own title tag is the title.
    val titleField = hinted("title") ?: "title"
    // Fields that fill the placed roles; they are kept out of facts, extended fields and
    // undeclared tags.
    val used = listOfNotNull(titleField, hinted("summary"), hinted("image")).toSet()
    val declared = header?.fields ?: emptyList()
    // Fields named by hints for roles other than title, summary and image; hints with no field add
    // nothing.
    val shown = header?.hints?.filter { it.role !in PLACED_ROLES }?.mapNotNull { it.field }?.toSet() ?: emptySet()
    // Each declared field the item carries becomes one fact: its first value, the count of further
    // values and a link by its type. Declared fields the item lacks add nothing. Example: three
    // phone tags give the first value and 2 more. Facts whose field a hint names stay in facts;
    // the rest go to moreFields.
    val (facts, moreFields) =
        declared.filter { it.name !in used }.mapNotNull { field ->
            val all = tags.values(field.name)
            all.firstOrNull()?.let { DListFact(field.name, null, it, all.size - 1, fieldHref(field.type, it)) }
        }.partition { it.field in shown }
    // Names of all declared fields, including used ones, so a declared field never also shows as
    // undeclared.
    val declaredNames = declared.mapTo(HashSet()) { it.name }
    // Each tag name is taken once, in first-seen order. Names that are declared, structural or
    // used by a placed role are skipped, and a name whose values are all blank yields nothing.
    val undeclared =
        tags
            .map { it[0] }
            .distinct()
            .filter { it !in declaredNames && it !in STRUCTURAL_TAGS && it !in used }
            .mapNotNull { name -> tags.values(name).let { all -> all.firstOrNull()?.let { DListFact(name, null, it, all.size - 1, null) } } }
    // The summary falls back to the trimmed content when there is no summary hint or the hinted
    // field is absent. link is always null here. missing lists the required fields that have no
    // non-empty value.
    return DListItemView(
        defined = header != null,
        title = tags.values(titleField).firstOrNull(),
        summary = hinted("summary")?.let { tags.values(it).firstOrNull() } ?: content.trim().takeIf { it.isNotEmpty() },
        image = httpUrl(hinted("image")?.let { tags.values(it).firstOrNull() }),
        link = null,
        facts = facts,
        moreFields = moreFields,
        undeclared = undeclared,
        missing = declared.filter { it.requirement == "required" && tags.values(it.name).isEmpty() }.map { it.name },
        usedFields = used,
    )
}
