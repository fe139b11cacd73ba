package com.bririria.amethyst.commons.model.nip60Cashu

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent

/**
 * One row in the mint directory.
 *
 * [announcement] is null when no announcement event is known for the mint at [url].
 */
@Immutable
data class CashuMintDirectoryEntry(
    val url: String,
    val announcement: CashuMintEvent?,
    val recommendationCount: Int,
    val followsRecommendationCount: Int,
    val followsRecommenderPubkeys: List<String>,
) {
    /**
     * This limit is only a constant; this class never trims followsRecommenderPubkeys to it.
     */
    companion object {
        // Maximum number of recommender avatars from follows shown for an entry.
        const val MAX_FOLLOWS_RECOMMENDER_AVATARS = 6
    }
}
