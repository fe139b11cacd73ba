/*
 * Builds a map from style to renderer once, from a fixed list of six renderers, and answers style
 * lookups from it.
 */
package com.bririria.amethyst.commons.audio

import com.bririria.amethyst.commons.audio.renderers.AuroraRenderer
import com.bririria.amethyst.commons.audio.renderers.BarsRenderer
import com.bririria.amethyst.commons.audio.renderers.OffRenderer
import com.bririria.amethyst.commons.audio.renderers.RadialRenderer
import com.bririria.amethyst.commons.audio.renderers.StaticRenderer
import com.bririria.amethyst.commons.audio.renderers.WavesRenderer

/**
 * Maps each [VisualizerStyle] to its [VisualizerRenderer] implementation.
 */
object VisualizerRegistry {
    /**
     * Entry order matters for byStyle: if two renderers report the same style, associateBy keeps
     * the later one.
     */
    val all: List<VisualizerRenderer> = listOf(
        OffRenderer,
        BarsRenderer,
        WavesRenderer,
        RadialRenderer,
        AuroraRenderer,
        StaticRenderer,
    )

    /**
     * A style that no listed renderer reports has no key here.
     */
    private val byStyle: Map<VisualizerStyle, VisualizerRenderer> = all.associateBy { it.style }

    /** Safe lookup — falls back to [OffRenderer] if no renderer claims [style]. */
    fun forStyle(style: VisualizerStyle): VisualizerRenderer = byStyle[style] ?: OffRenderer
}
