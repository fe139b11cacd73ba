package com.bririria.amethyst.commons.model.nip60Cashu

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent
import com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent

/** The Cashu mint directory: every mint announced (kind 38172) or recommended (kind 38000), with who recommends it. */
object CashuMintDirectory {
    fun normalizeUrl(url: String): String = url.trim().trimEnd('/').lowercase()

    /**
     * One entry per mint url, the newest announcement of it, its recommenders and those of them in
     * [follows]; mints recommended by more follows first, then by more users, then by url.
     */
    fun entries(
        announcements: List<CashuMintEvent>,
        recommendations: List<MintRecommendationEvent>,
        follows: Set<HexKey>,
    ): List<CashuMintDirectoryEntry> {
        val announced = announcements.filter { it.url() != null }.groupBy { normalizeUrl(it.url()!!) }.mapValues { it.value.maxBy { e -> e.createdAt } }
        val recommenders =
            recommendations
                .filter { it.recommendedKind() == CashuMintEvent.KIND && it.mintUrl() != null }
                .groupBy({ normalizeUrl(it.mintUrl()!!) }, { it.pubKey })
                .mapValues { it.value.distinct() }
        return (announced.keys + recommenders.keys)
            .map { url ->
                val all = recommenders[url].orEmpty()
                val fromFollows = all.filter { it in follows }
                CashuMintDirectoryEntry(announced[url]?.url() ?: url, announced[url], all.size, fromFollows.size, fromFollows)
            }.sortedWith(compareByDescending<CashuMintDirectoryEntry> { it.followsRecommendationCount }.thenByDescending { it.recommendationCount }.thenBy { it.url })
    }
}
