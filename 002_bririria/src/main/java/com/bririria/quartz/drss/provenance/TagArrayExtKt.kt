package com.bririria.quartz.drss.provenance

import com.bririria.quartz.drss.provenance.tags.SourceTag
import com.bririria.quartz.drss.provenance.tags.SourceTypeTag
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip51Lists.tags.TitleTag

/** The first `title` tag's value, or null if untitled. */
fun Array<Array<String>>.title(): String? =
    firstNotNullOfOrNull {
        TitleTag.parse(it)
    }

/** The first tag that parses as a [PTag], or null if none does. */
fun Array<Array<String>>.feed(): PTag? =
    firstNotNullOfOrNull {
        PTag.parse(it)
    }

/** The first pubkey found in a [PTag]-shaped tag, or null if none. */
fun Array<Array<String>>.feedKey(): String? =
    firstNotNullOfOrNull {
        // Reads only the pubkey. It can return a key even where a full [PTag] parse fails.
        PTag.parseKey(it)
    }

/** The first tag that parses as an [ATag], or null if none does. */
fun Array<Array<String>>.foundThrough(): ATag? =
    firstNotNullOfOrNull {
        // This returns the first `a` tag of any kind, so on a folder it yields the first child.
        ATag.parse(it)
    }

/** The first `source` tag's value, or null if none. */
fun Array<Array<String>>.source(): String? =
    firstNotNullOfOrNull {
        SourceTag.parse(it)
    }

/** The first `source-type` tag's value, or null if none. */
fun Array<Array<String>>.sourceType(): String? =
    firstNotNullOfOrNull {
        SourceTypeTag.parse(it)
    }

/** Every child `a` tag parsed into an [ATag] (non-matching references dropped). */
fun Array<Array<String>>.children(): List<ATag> =
    mapNotNull {
        // Only the tag shape is checked here, not the kind. [isProvenanceFolder] does the kind
        // check.
        ATag.parse(it)
    }

/** Just the child addresses as valid `kind:pub:d` strings. */
fun Array<Array<String>>.childAddressIds(): List<String> =
    mapNotNull {
        // Tags that aren't valid addresses are skipped, so this can be shorter than [children].
        ATag.parseValidAddress(it)
    }
