package com.bririria.amethyst.commons.decentralizedLists.tiers

import com.bririria.amethyst.commons.decentralizedLists.DListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.DListItemView

/**
 * The concept views Amethyst renders itself, keyed by the community (concept) each view
 * serves.
 */
enum class DListConceptView(
    val community: String,
) {
    /**
     * GitHub accounts replace `@handle` with the profile (avatar + handle + bio).
     */
    GITHUB_ACCOUNT("39998:b83a28b7e4e5d20bd960c5faeb6625f95529166b8bdb045d42634a2f35919450:github-accounts"),

    /**
     * Places keep the neutral rendering as it is.
     */
    PLACE("39998:b83a28b7e4e5d20bd960c5faeb6625f95529166b8bdb045d42634a2f35919450:food-and-drink-places"),

    /**
     * Book entries, presented from their own fields.
     */
    BOOK("39998:6aca05b812da97601151776d13de04ae71afc9d86da1408f0e72cffef72ece4b:books"),
    /**
     * The semicolon closes the entry list so the enum can declare members after it.
     */
    ;

    /**
     * Whether this concept's view should take over rendering for this item.
     */
    fun applies(
        item: Array<Array<String>>,
        definition: DListHeaderView,
    ): Boolean =
        when (this) {
            // Each concept applies only when its own fields can be read from the item; BOOK's
            // check does not use the definition.
            GITHUB_ACCOUNT -> githubAccountOf(item, definition) != null
            PLACE -> placeOf(item, definition) != null
            BOOK -> bookOf(item) != null
        }

    /**
     * Lets the concept re-present a row from its own fields. A no-op when the concept's
     * fields don't carry the facts.
     */
    fun present(
        item: Array<Array<String>>,
        definition: DListHeaderView,
        shown: DListItemView,
    ): DListItemView =
        when (this) {
            GITHUB_ACCOUNT -> githubPresentation(item, definition, shown)
            // Places leave the row exactly as shown.
            PLACE -> shown
            BOOK -> bookPresentation(item, shown)
        }

    companion object {
        /**
         * Lookup is by exact coordinate string. The three coordinates differ, so no entry is lost
         * when keyed.
         */
        private val byCommunity = entries.associateBy { it.community }

        /** The recognized view for [communityCoordinate], or null — absence means the neutral view. */
        fun of(communityCoordinate: String?): DListConceptView? = communityCoordinate?.let(byCommunity::get)
    }
}
