/*
 * Checks how decentralized-list items are presented once their fields are read as a known concept:
 * a GitHub account, a book, a place or a set of opening hours. It also checks templated links and
 * which definition governs a list. Each test builds rows as arrays of name and value strings. The
 * `header` helper builds the view that decides which fields are declared, and `plain` is the
 * neutral item view that presentation starts from. Most checks feed one input and compare the
 * derived fields, so each assertion doubles as a worked example of the parsing rule.
 */
package com.bririria.amethyst.commons.decentralizedLists

import com.bririria.amethyst.commons.decentralizedLists.tiers.DListConceptView
import com.bririria.amethyst.commons.decentralizedLists.tiers.OpeningStatus
import com.bririria.amethyst.commons.decentralizedLists.tiers.Weekday
import com.bririria.amethyst.commons.decentralizedLists.tiers.addressLines
import com.bririria.amethyst.commons.decentralizedLists.tiers.bookOf
import com.bririria.amethyst.commons.decentralizedLists.tiers.conceptViewFor
import com.bririria.amethyst.commons.decentralizedLists.tiers.mapUrl
import com.bririria.amethyst.commons.decentralizedLists.tiers.openingStatus
import com.bririria.amethyst.commons.decentralizedLists.tiers.parseOpeningHours
import com.bririria.amethyst.commons.decentralizedLists.tiers.placeOf
import com.bririria.quartz.experimental.decentralizedLists.header.FieldDeclaration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DListPresentationTest {
    /**
     * Every listed field is declared optional, with type "tel" for "phone" and "string" for
     * anything else, so a test controls exactly which fields a view declares.
     */
    private fun header(vararg fields: String) =
        DListHeaderView(
            singular = "entry",
            plural = "entries",
            description = null,
            image = null,
            fields = fields.map { FieldDeclaration(it, "optional", if (it == "phone") "tel" else "string") },
            hints = emptyList(),
            unaffiliated = false,
        )

    /**
     * The neutral presentation handed to `present`, whose title "octo" is what a concept view
     * replaces.
     */
    private val plain =
        DListItemView(defined = true, title = "octo", summary = null, image = null, link = null, facts = emptyList(), missing = emptyList())

    @Test
    fun aCommunityConceptRewritesTheRowOnlyWhenItsFieldsReadAsThatConcept() {
        val github = DListConceptView.GITHUB_ACCOUNT.community
        val definition = header("github-username", "description")
        // The handle carries surrounding spaces and a leading @ on purpose, so the expected title
        // "octocat" shows both being stripped.
        val item = arrayOf(arrayOf("github-username", " @octocat "), arrayOf("description", "Mascot"))

        val concept = conceptViewFor(github, item, definition)
        assertEquals(DListConceptView.GITHUB_ACCOUNT, concept)
        val shown = concept!!.present(item, definition, plain)
        // Traced: " @octocat " becomes the title "octocat", the description row becomes the
        // summary, and the avatar URL is built from the cleaned handle with size=160.
        assertEquals(Triple("octocat", "Mascot", "https://github.com/octocat.png?size=160"), Triple(shown.title, shown.summary, shown.image))

        // A handle GitHub would refuse, a field the view does not declare, or another community: the neutral view.
        assertNull(conceptViewFor(github, arrayOf(arrayOf("github-username", "bad_handle!")), definition))
        // The same rows under a view that declares only "description" yield null, because the
        // handle field is not declared there.
        assertNull(conceptViewFor(github, item, header("description")))
        // A coordinate naming a different community yields null even though the fields match.
        assertNull(conceptViewFor("39998:${"0".repeat(64)}:other", item, definition))

        // Books are read from their own fields: the author flipped to reading order, ISBN digits only,
        // machine tags and repeated subjects dropped; a cover makes the picture a portrait.
        val book = arrayOf(
            arrayOf("title", "The Hobbit"),
            arrayOf("author", "Tolkien, J. R. R. (1892-1973)"),
            arrayOf("isbn", "978-0-261-10221-7"),
            arrayOf("cover", "https://covers.example/h.jpg"),
            arrayOf("subject", "Fantasy"),
            arrayOf("subject", "fantasy"),
            arrayOf("subject", "olid:OL123"),
        )
        val parsed = bookOf(book)!!
        // Traced: "Tolkien, J. R. R. (1892-1973)" loses the bracketed years and is flipped to "J.
        // R. R. Tolkien"; the hyphens leave the ISBN; "fantasy" repeats "Fantasy" ignoring case
        // and the first spelling is kept; "olid:OL123" is dropped as a machine tag.
        assertEquals(Triple("J. R. R. Tolkien", "9780261102217", listOf("Fantasy")), Triple(parsed.author, parsed.isbn, parsed.subjects))
        val asBook = DListConceptView.BOOK.present(book, definition, plain)
        assertEquals(DListImageShape.PORTRAIT, asBook.imageShape)
        // A row set with only an author does not make a book, so `bookOf` yields null.
        assertNull(bookOf(arrayOf(arrayOf("author", "Nobody"))))
    }

    @Test
    fun templatedLinksFillOnlyDeclaredFieldsAndStayOnTheTemplatesHost() {
        val id = "a".repeat(64)
        val templates = mapOf(id to UrlTemplate(id, "Open Library", "https://openlibrary.org/search?q={q}"))
        // The tag reads as id, relay, then placeholder and field pairs: ("q","title") and
        // ("x","secret"). Only "title" is in the declared set passed to `linkRefs`.
        val refs = arrayOf(arrayOf(LINK_TAG, id, "wss://relay.example", "q", "title", "x", "secret")).linkRefs(setOf("title"))
        // The binding to an undeclared field is dropped when the tag is read.
        assertEquals(listOf("q" to "title"), refs.single().bindings)

        val links = itemLinks(arrayOf(arrayOf("title", "War & Peace")), refs, templates)
        // Traced: "War & Peace" is percent-encoded as War%20%26%20Peace, and the link is labelled
        // with the template's host.
        assertEquals(listOf(DListLink("Open Library", "https://openlibrary.org/search?q=War%20%26%20Peace", "openlibrary.org")), links)
        // No value, a path step, or a value that moves the host: no link.
        assertEquals(emptyList(), itemLinks(arrayOf(arrayOf("other", "x")), refs, templates))
        // A value of ".." would step out of the path, so expansion yields null.
        assertNull(expandTemplate("https://example.com/{p}", mapOf("p" to "..")))
        // A value ending in a slash would change the host part of the URL, so expansion yields
        // null.
        assertNull(expandTemplate("https://{h}/x", mapOf("h" to "evil.example/")))
        // A plain http template gives null placeholders.
        assertNull(templatePlaceholders("http://example.com/{a}"))
    }

    @Test
    fun aPlaceReadsItsDeclaredFieldsAndPrintsItsAddressOnce() {
        // Through `header`, "phone" is declared with type "tel"; "cuisine" is left out on purpose.
        val definition = header("name", "address", "locality", "region", "postal-code", "phone", "lat", "lon", "website")
        val place =
            placeOf(
                arrayOf(
                    arrayOf("name", "Corner Café"),
                    arrayOf("address", "12 Main St, Springfield 62704-1234"),
                    arrayOf("locality", "Springfield"),
                    arrayOf("region", "IL"),
                    arrayOf("postal-code", "62704"),
                    arrayOf("phone", "+1 (217) 555-0100"),
                    arrayOf("lat", "39.8"),
                    arrayOf("lon", "-89.65"),
                    arrayOf("website", "javascript:alert(1)"),
                    arrayOf("cuisine", "ramen"),
                ),
                definition,
            )!!
        // Traced: only the street part before the first comma of "address" is kept. The second
        // line is rebuilt from locality, region and postal code as "Springfield, IL 62704", so the
        // town and long ZIP are not printed twice.
        assertEquals(listOf("12 Main St", "Springfield, IL 62704"), place.addressLines())
        // Traced: everything but the leading plus and the digits is removed from "+1 (217)
        // 555-0100", giving "tel:+12175550100".
        assertEquals("tel:+12175550100", place.call)
        // A javascript: value is not taken as a website.
        assertNull(place.website)
        // `cuisine` is not declared by this view, so it is not read.
        assertNull(place.cuisine)
        // The map URL puts the coordinates in mlat and mlon and repeats them in a zoom-18
        // fragment.
        assertEquals("https://www.openstreetmap.org/?mlat=39.8&mlon=-89.65#map=18/39.8/-89.65", place.mapUrl())
        // Rows with an address but no name do not make a place.
        assertNull(placeOf(arrayOf(arrayOf("address", "x")), definition))
    }

    @Test
    fun openingHoursCarryLateSpansPastMidnightAndFindTheNextOpening() {
        // Rules are separated by commas or semicolons, a day range uses a hyphen, and "off" marks
        // a closed day. Saturday's 18:00-02:00 crosses midnight.
        val week = parseOpeningHours("Mo-Fr 09:00-17:00, Sa 18:00-02:00; Su off")!!
        // Times are minutes from midnight: Tuesday 10:00 is 600, and the span closes at 1020
        // (17:00).
        assertEquals(OpeningStatus.Open(17 * 60), openingStatus(week, Weekday.TU, 10 * 60))
        // Sunday 01:00 is still Saturday night's span.
        assertEquals(OpeningStatus.Open(120), openingStatus(week, Weekday.SU, 60))
        // Sunday afternoon: closed until Monday 09:00.
        assertEquals(OpeningStatus.Closed(9 * 60, Weekday.MO), openingStatus(week, Weekday.SU, 15 * 60))
        // One unknown day token makes the whole string unparseable, so the result is null rather
        // than a partial week.
        assertNull(parseOpeningHours("Mo-Xx 09:00-17:00"))
    }

    @Test
    fun aLocalCopyThatPointsAtTheCommunityGovernsAndIsComparedWithIt() {
        // Coordinates take the kind:pubkey:identifier form, and every header below points at the
        // same community.
        val community = "39998:${"c".repeat(64)}:books"
        val listedCoordinate = "39998:${"d".repeat(64)}:my-books"
        val listed = header("title").copy(pointers = listOf(community))
        // The community's shared definition declares "author" as well, so a copy with only "title"
        // differs from it in fields.
        val shared = header("title", "author").copy(pointers = listOf(community))
        val mine = header("title").copy(pointers = listOf(community))

        // With a personal copy present, the copy governs. It is compared with the shared
        // definition and differs only in FIELDS.
        val withCopy = resolveConcept(listedCoordinate, listed, shared, listOf(DefinitionSource.PERSONAL to mine))!!
        assertEquals(Triple(DefinitionSource.PERSONAL, DefinitionAgreement.DIFFERS, listOf(DefinitionDifference.FIELDS)), Triple(withCopy.source, withCopy.agreement, withCopy.differences))
        assertEquals(community, withCopy.communityCoordinate)

        // Without a local copy, the community's shared definition governs and the agreement
        // reports NO_LOCAL_COPY.
        val noCopy = resolveConcept(listedCoordinate, listed, shared, emptyList())!!
        assertEquals(DefinitionSource.COMMUNITY to DefinitionAgreement.NO_LOCAL_COPY, noCopy.source to noCopy.agreement)
        // With no shared definition and a personal entry that is null, governance falls back to
        // the listed header itself.
        val onlyListed = resolveConcept(listedCoordinate, listed, null, listOf(DefinitionSource.PERSONAL to null))!!
        assertEquals(DefinitionSource.LISTED to listed, onlyListed.source to onlyListed.governing)
    }
}
