/*
 * Declares a source of top-nav feed filters: a live flow of them, plus a start value read directly
 * or emitted into a collector.
 */
package com.bririria.amethyst.commons.model.topNavFeeds

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A source of top-nav feed filters: the live [flow] and the value to start with. */
interface IFeedFlowsType {
    fun flow(): Flow<IFeedTopNavFilter?>

    fun startValue(): IFeedTopNavFilter?

    suspend fun startValue(collector: FlowCollector<IFeedTopNavFilter?>)
}
