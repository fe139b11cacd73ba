/*
 * Checks that `FilterDraft` turns the raw text of filter form fields into a relay filter. When a
 * field is wrong, `build` instead reports the first bad field and the offending token.
 */
package com.bririria.amethyst.commons.devtools

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class FilterDraftTest {
    @Test
    fun buildsFilterFromTypedFields() {
        // Kinds may be separated by commas, spaces or both. The tag name's leading # is dropped,
        // giving key "t". Traced: since is now minus the window, 10000 - 3600 = 6400.
        val draft = FilterDraft(kinds = "1, 7 30023", tagName = "#t", tagValues = "nostr", since = SinceWindow(3600), limit = "20")
        val filter = assertIs<FilterDraft.Result.Ok>(draft.build(now = 10_000)).filter
        assertEquals(listOf(1, 7, 30023), filter.kinds)
        assertEquals(mapOf("t" to listOf("nostr")), filter.tags)
        assertEquals(6_400L, filter.since)
        assertEquals(20, filter.limit)
    }

    @Test
    fun firstBadFieldIsReported() {
        // Both kinds and limit are bad here, but kinds is checked first, so it alone is reported,
        // with the single bad token "70000".
        assertEquals(FilterDraft.Result.Invalid(FilterField.KINDS, "70000"), FilterDraft(kinds = "1 70000", limit = "-1").build())
        assertEquals(FilterDraft.Result.Invalid(FilterField.AUTHORS, "npubnope"), FilterDraft(authors = "npubnope").build())
        // A tag name without its leading # is rejected.
        assertEquals(FilterDraft.Result.Invalid(FilterField.TAG, "t"), FilterDraft(tagName = "t").build())
        assertEquals(FilterDraft.Result.Invalid(FilterField.LIMIT, "-1"), FilterDraft(limit = "-1").build())
    }
}
