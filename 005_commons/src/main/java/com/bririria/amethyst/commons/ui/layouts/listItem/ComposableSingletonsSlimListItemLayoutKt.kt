/*
 * Holds four composable lambdas, each created once per object and ignoring its Composer and Int
 * arguments, so invoking any of them emits nothing.
 */
package com.bririria.amethyst.commons.ui.layouts.listItem

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared empty composable lambdas used by SlimListItemLayout.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SlimListItemLayoutKt` {
    /**
     * Passing false creates the lambda untracked, and the unchecked cast exposes it as a plain
     * function of Composer and Int.
     */
    internal val lambda: (Composer, Int) -> Unit =
        composableLambdaInstance(582510293, false) { _: Composer, _: Int -> } as (Composer, Int) -> Unit

    internal val lambda1: (Composer, Int) -> Unit =
        composableLambdaInstance(1240893172, false) { _: Composer, _: Int -> } as (Composer, Int) -> Unit

    internal val lambda2: (Composer, Int) -> Unit =
        composableLambdaInstance(1899276051, false) { _: Composer, _: Int -> } as (Composer, Int) -> Unit

    internal val lambda3: (Composer, Int) -> Unit =
        composableLambdaInstance(-1737308366, false) { _: Composer, _: Int -> } as (Composer, Int) -> Unit
}
