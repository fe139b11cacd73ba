package com.bririria.amethyst.commons.service.pow

import com.bririria.crypto.sha2.Sha256Midstate
import com.bririria.crypto.sha2.sha256Into
import com.bririria.quartz.nip13Pow.miner.PoWMiner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource

/**
 * Estimates NIP-13 mining cost from measured SHA-256 throughput.
 *
 * We hash at [SMALL_BLOCKS] and at [LARGE_BLOCKS] SHA-256 blocks to derive the
 * per-block hashing cost, plus the per-hash overhead, from two measured totals.
 * This is done both for full hashing and for mid-state hashing.
 *
 * No event signing, no validation — pure mining throughput.
 */
object PoWEstimator {
    private const val SMALL_BLOCKS = 1
    private const val LARGE_BLOCKS = 9
    private const val BATCH = 500
    private val WARM_UP_DURATION = 50.milliseconds
    private val MEASURE_DURATION = 50.milliseconds

    /** How long [liveHashesPerSecond] watches a running miner. */
    private val LIVE_WINDOW = 1.seconds

    /** Cached benchmark results, keyed by worker count, shared across calls within
     *  the app's lifetime. The mutex guarantees that concurrent [hashRate] callers
     *  measure a given count only once. */
    private val cachedRates = mutableMapOf<Int, PoWHashRate>()
    private val benchLock = Mutex()

    /** Lower bound in ns for a per-block cost; smaller values are measurement noise. */
    private const val MIN_BLOCK_NANOS = 1.0

    /** The benchmarked hash rate of a single worker. */
    suspend fun hashesPerSecond(dispatcher: CoroutineDispatcher = PoWMiner.miningDispatcher): Double = hashRate(1, dispatcher).hashesPerSecond()

    /** Convenience over [hashRate]. */
    suspend fun hashesPerSecond(
        workers: Int,
        dispatcher: CoroutineDispatcher = PoWMiner.miningDispatcher,
    ): Double = hashRate(workers, dispatcher).hashesPerSecond()

    /**
     * Benchmarks [workers] (at least one) concurrent hashing loops on [dispatcher].
     * The result is cached per worker count.
     */
    suspend fun hashRate(
        workers: Int,
        dispatcher: CoroutineDispatcher = PoWMiner.miningDispatcher,
    ): PoWHashRate {
        val count = workers.coerceAtLeast(1)
        // The lock is held through the whole benchmark, so a concurrent caller for the same count
        // waits and then finds the cached result instead of measuring again.
        return benchLock.withLock {
            cachedRates[count]
                ?: withContext(dispatcher) {
                    val rate =
                        if (count == 1) {
                            PoWHashRate(listOf(benchmark()))
                        } else {
                            // All workers run their loops at once, so each measurement includes
                            // contention from the others.
                            PoWHashRate(coroutineScope { List(count) { async { benchmark() } }.awaitAll() })
                        }
                    cachedRates[count] = rate
                    rate
                }
        }
    }

    /**
     * The throughput of the running miner measured over [LIVE_WINDOW], or null
     * if none runs or no hash completes inside that window.
     */
    suspend fun liveHashesPerSecond(): Double? {
        if (!PoWMiner.isMining()) return null

        val startHashes = PoWMiner.hashesTried()
        val mark = TimeSource.Monotonic.markNow()
        delay(LIVE_WINDOW)

        val delta = PoWMiner.hashesTried() - startHashes
        // If the miner stopped during the window, its count is not a steady rate.
        if (delta <= 0L || !PoWMiner.isMining()) return null
        // Divides by the measured elapsed time rather than LIVE_WINDOW, because delay can
        // overshoot.
        return delta / mark.elapsedNow().toDouble(DurationUnit.SECONDS)
    }

    /** The best rate for [workers] cores, read live rather than benchmarked when possible. */
    suspend fun currentRate(
        workers: Int,
        dispatcher: CoroutineDispatcher = PoWMiner.miningDispatcher,
    ): PoWRateEstimate {
        val cores = workers.coerceAtLeast(1)
        // Live path: a miner is already running, so read its current rate
        // directly. The cached benchmark is only a fallback figure.
        liveHashesPerSecond()?.let {
            // This reads the cache without benchmarking, so the fallback may be null.
            return PoWRateEstimate(it, benchLock.withLock { cachedRates[cores] })
        }
        // Otherwise benchmark (cached after the first call). If a miner hashed
        // during the measurement, it competed for the CPU, so re-measure it live.
        val hashesBefore = PoWMiner.hashesTried()
        val benchmarked = hashRate(cores, dispatcher)
        // An unchanged counter means no miner hashed while the benchmark ran, so the figure was
        // not skewed by it.
        if (PoWMiner.hashesTried() == hashesBefore) return PoWRateEstimate(null, benchmarked)
        // The cached rate was measured under contention; drop it so the next
        // read doesn't reuse that figure.
        benchLock.withLock { cachedRates.remove(cores) }
        return PoWRateEstimate(liveHashesPerSecond(), benchmarked)
    }

    /** Convenience over [currentRate]: the rate worth basing an estimate on. */
    suspend fun currentHashesPerSecond(
        workers: Int,
        dispatcher: CoroutineDispatcher = PoWMiner.miningDispatcher,
    ): Double = currentRate(workers, dispatcher).hashesPerSecond()

    /** Expected seconds to mine a difficulty [difficulty] at a given [hashesPerSecond] (floored at 1). */
    fun estimateSeconds(
        difficulty: Int,
        hashesPerSecond: Double,
    ): Double = 2.0.pow(difficulty) / hashesPerSecond.coerceAtLeast(1.0)

    /**
     * A test payload that spans [numBlocks] SHA-256 blocks once the 9-byte
     * SHA-256 padding tail is added.
     */
    private fun payloadOf(numBlocks: Int): ByteArray {
        // The SHA-256 padding tail is one 0x80 byte plus an 8-byte length, so 64·n − 9 bytes fills
        // exactly n blocks. For example, 1 block gives 55 bytes and 9 blocks give 567 bytes.
        val len = numBlocks * 64 - 9
        return ByteArray(len) { (it % 251).toByte() }
    }

    /**
     * Measures per-hash overhead and per-block cost for full and mid-state
     * hashing, after a warm-up.
     */
    private fun benchmark(): PoWHashCosts {
        val out = ByteArray(32)
        val smallPayload = payloadOf(SMALL_BLOCKS)
        val largePayload = payloadOf(LARGE_BLOCKS)
        val smallMid = Sha256Midstate(smallPayload, 0)
        val largeMid = Sha256Midstate(largePayload, 0)

        val warmUp = TimeSource.Monotonic.markNow()
        while (warmUp.elapsedNow() < WARM_UP_DURATION) {
            repeat(BATCH) { sha256Into(out, smallPayload, smallPayload.size) }
            // Integer division gives 55 large hashes per round, so each payload size hashes
            // roughly the same number of blocks during warm-up.
            repeat(BATCH / LARGE_BLOCKS) { sha256Into(out, largePayload, largePayload.size) }
            repeat(BATCH) { smallMid.hasLeadingZeroBits(256) }
            repeat(BATCH / LARGE_BLOCKS) { largeMid.hasLeadingZeroBits(256) }
        }

        val nsFullSmall = nanosPerHash { sha256Into(out, smallPayload, smallPayload.size) }
        val nsFullLarge = nanosPerHash { sha256Into(out, largePayload, largePayload.size) }
        val nsSmallMidState = nanosPerHash { smallMid.hasLeadingZeroBits(256) }
        val nsLargeMidState = nanosPerHash { largeMid.hasLeadingZeroBits(256) }

        val blockDelta = LARGE_BLOCKS - SMALL_BLOCKS
        // Two-point linear fit: cost(n) = overhead + n·blockCost. For example, 200 ns at 1 block
        // and 1000 ns at 9 blocks gives (1000 − 200) / 8 = 100 ns per block and 100 ns overhead.
        // Noise can make the large time no bigger than the small one, hence the floor.
        val fullBlockCost = ((nsFullLarge - nsFullSmall) / blockDelta).coerceAtLeast(MIN_BLOCK_NANOS)
        val midStateBlockCost = ((nsLargeMidState - nsSmallMidState) / blockDelta).coerceAtLeast(MIN_BLOCK_NANOS)
        // Overheads are what remains of the one-block time after one block's cost, floored at zero
        // when noise makes the block cost exceed it.
        return PoWHashCosts(
            fullOverhead = (nsFullSmall - fullBlockCost * SMALL_BLOCKS).coerceAtLeast(0.0),
            fullBlockCost = fullBlockCost,
            midStateOverhead = (nsSmallMidState - midStateBlockCost * SMALL_BLOCKS).coerceAtLeast(0.0),
            midStateBlockCost = midStateBlockCost,
        )
    }

    /** Average nanoseconds per call of [hash], measured over [MEASURE_DURATION]. */
    private inline fun nanosPerHash(hash: () -> Unit): Double {
        val mark = TimeSource.Monotonic.markNow()
        var hashCount = 0L
        while (mark.elapsedNow() < MEASURE_DURATION) {
            repeat(BATCH) { hash() }
            hashCount += BATCH
        }
        // The count grows in whole batches, so every call that was timed is included in it.
        return mark.elapsedNow().toDouble(DurationUnit.NANOSECONDS) / hashCount
    }
}
