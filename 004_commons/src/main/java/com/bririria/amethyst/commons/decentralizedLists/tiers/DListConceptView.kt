package com.bririria.amethyst.commons.decentralizedLists.tiers

import com.bririria.amethyst.commons.decentralizedLists.DListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.DListItemView

/**
 * Concept-driven presentation for list rows.
 *
 * Each enum value names a "concept" a community's items fall into,
 * keyed by the community's coordinate, and a procedural projector
 * rewrites the row the generic view would otherwise show.
 *
 * <ul>
 *   <li>{@link #GITHUB_ACCOUNT} &mdash; applies when the row carries a
 *       valid {@code github-username} declared by the community's view.</li>
 *   <li>{@link #PLACE} &mdash; applies when the row decodes as a place;
 *       the row is shown unchanged.</li>
 *   <li>{@link #BOOK} &mdash; applies when the row decodes as a book.</li>
 * </ul>
 */
enum class DListConceptView(
    val community: String,
) {
    /** GitHub-account projection. */
    GITHUB_ACCOUNT("39998:b83a28b7e4e5d20bd960c5faeb6625f95529166b8bdb045d42634a2f35919450:github-accounts"),

    /** Restaurants / places projection. */
    PLACE("39998:b83a28b7e4e5d20bd960c5faeb6625f95529166b8bdb045d42634a2f35919450:food-and-drink-places"),

    /** Books projection. */
    BOOK("39998:6aca05b812da97601151776d13de04ae71afc9d86da1408f0e72cffef72ece4b:books"),
    ;

    /**
     * Returns {@code true} when the row carries the fields this concept
     * requires, i.e. the concept is <em>applicable</em> to the row.
     */
    fun applies(
        item: Array<Array<String>>,
        definition: DListHeaderView,
    ): Boolean =
        when (this) {
            // applies runs the same decoders that present uses, so a row passes here only when
            // present would produce a typed rewrite.
            GITHUB_ACCOUNT -> githubAccountOf(item, definition) != null
            PLACE -> placeOf(item, definition) != null
            // The book check gets no header view, so unlike the other two it does not depend on
            // the view declaring any column.
            BOOK -> bookOf(item) != null
        }

    /**
     * Procedurally rewrite [shown] for the row.
     */
    fun present(
        item: Array<Array<String>>,
        definition: DListHeaderView,
        shown: DListItemView,
    ): DListItemView =
        when (this) {
            GITHUB_ACCOUNT -> githubPresentation(item, definition, shown)
            // PLACE still requires placeOf to decode the row in applies, even though the shown row
            // is kept as is.
            PLACE -> shown // rendered unchanged
            BOOK -> bookPresentation(item, shown)
        }

    companion object {
        /**
         * associateBy keeps only the last entry for a repeated key, so every community coordinate
         * must be unique or an earlier concept can never be selected.
         */
        private val byCommunity: Map<String, DListConceptView> =
            entries.associateBy { it.community }

        /**
         * Returns the {@link DListConceptView} owning [communityCoordinate],
         * or {@code null} if no concept targets that community.
         */
        fun of(communityCoordinate: String?): DListConceptView? = communityCoordinate?.let { byCommunity[it] }
    }
}
