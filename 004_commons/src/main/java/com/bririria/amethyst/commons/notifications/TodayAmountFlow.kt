package com.bririria.amethyst.commons.notifications

import com.bririria.amethyst.commons.util.showAmountInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.math.BigDecimal

/**
 * Formats today's entry of each upstream amount map as a whole number.
 * Re-emits whenever the upstream map changes.
 */
private class TodayAmountFlow(
    private val flow: Flow<Map<String, BigDecimal?>>,
    private val state: NotificationSummaryState,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // today() is read per emission. A missing key or a stored null both reach
        // showAmountInteger as null, and a new day waits for upstream.
        flow.collect { amounts ->
            collector.emit(showAmountInteger(amounts[state.today()]))
        }
    }
}
