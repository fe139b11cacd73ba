/*
 * Ties a key's subscription on a data source to both the composition and the lifecycle. It
 * subscribes on ON_START and unsubscribes on ON_STOP, and also when the composable leaves or its
 * inputs change. The subscribed flag keeps the calls paired, so a source that counts subscribers
 * never ends up with a stray count.
 */
package com.bririria.amethyst.commons.relayClient.subscriptions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** A relay data source that keeps one subscription for all the keys screens ask it for. */
interface KeyDataSource<T> {
    fun subscribe(key: T)

    fun unsubscribe(key: T)
}

/** Keeps [key] subscribed on [dataSource] while this composable is shown and its window started. */
@Composable
fun <T> LifecycleAwareKeyDataSourceSubscription(
    key: T,
    dataSource: KeyDataSource<T>,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(key, dataSource, lifecycleOwner) {
        var subscribed = false
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START && !subscribed) {
                    subscribed = true
                    dataSource.subscribe(key)
                } else if (event == Lifecycle.Event.ON_STOP && subscribed) {
                    subscribed = false
                    dataSource.unsubscribe(key)
                }
            }
        // An observer added to a lifecycle that has already started gets ON_START at once, so the
        // subscription opens without waiting for the next start.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (subscribed) dataSource.unsubscribe(key)
        }
    }
}
