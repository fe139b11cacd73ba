package com.bririria.amethyst.commons.devtools

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/** Immutable snapshot of the kind sampler's progress and results. */
@Immutable
data class KindSamplerState(
    val kind: Int? = null,
    val phase: KindSamplerPhase = KindSamplerPhase.IDLE,
    val relaysTotal: Int = 0,
    val relaysAnswered: Int = 0,
    val relaysWithEvents: Int = 0,
    val events: Int = 0,
    val byClient: ImmutableList<KindVariant> = persistentListOf(),
    val byShape: ImmutableList<KindVariant> = persistentListOf(),
)
