package com.bririria.amethyst.commons.drawing

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One stroke: an ordered run of input points plus the style it was
 * drawn with. Points are kept in parallel arrays that double in size
 * when full.
 */
@StabilityInferred(parameters = 0)
class DrawingStroke(
    val tool: DrawingTool,
    val color: Int,
    /** fraction of canvas width — resolution-independent brush size */
    val width: Float,
    val mirror: Boolean,
    /** per-stroke random seed */
    val seed: Int,
) {
    private var xs = FloatArray(INITIAL_CAPACITY)
    private var ys = FloatArray(INITIAL_CAPACITY)
    private var pressures = FloatArray(INITIAL_CAPACITY)
    private var times = LongArray(INITIAL_CAPACITY)

    /** number of recorded points */
    var size: Int = 0
        private set

    fun add(
        x: Float,
        y: Float,
        timeMs: Long,
        pressure: Float,
    ) {
        // Capacity doubles from 64, so add is amortized constant time.
        if (size == xs.size) grow()
        xs[size] = x
        ys[size] = y
        times[size] = timeMs
        pressures[size] = pressure
        size++
    }

    /**
     * Callers must keep i below size. Slots past size hold zeros up to capacity and throw beyond
     * it.
     */
    fun x(i: Int) = xs[i]

    fun y(i: Int) = ys[i]

    fun timeMs(i: Int) = times[i]

    fun pressure(i: Int) = pressures[i]

    private fun grow() {
        val newCapacity = xs.size * 2
        // All four arrays grow together so one index stays valid across them.
        xs = xs.copyOf(newCapacity)
        ys = ys.copyOf(newCapacity)
        pressures = pressures.copyOf(newCapacity)
        times = times.copyOf(newCapacity)
    }

    companion object {
        private const val INITIAL_CAPACITY = 64

        /** neutral pressure for inputs that report none */
        const val NO_PRESSURE = 0.5f
    }
}
