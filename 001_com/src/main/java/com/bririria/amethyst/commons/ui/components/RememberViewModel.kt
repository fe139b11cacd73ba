/*
 * Fetches view models from an AndroidX ViewModelStore, either the screen's store owner or a
 * window-wide store supplied through a composition local. Both functions pass the caller's factory
 * to viewModel(), which runs it only when the store has no instance of that type under the key.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The view model of type [VM] under [key] in the current screen's store, made by [factory] the
 * first time. Screens that show different items pass different keys.
 */
@Composable
inline fun <reified VM : ViewModel> rememberViewModel(
    key: String? = null,
    noinline factory: () -> VM,
): VM = viewModel(viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current), key = key) { factory() }

/** The store of view models that live as long as the window; the app shell gives each window one. */
val LocalWindowViewModelStoreOwner =
    staticCompositionLocalOf<ViewModelStoreOwner> {
        // This fallback store is used only when no window store is provided, for example in
        // previews or tests.
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }

/**
 * Like [rememberViewModel], but kept for the window, so the steps of a flow that are separate
 * screens share one instance under [key].
 */
@Composable
inline fun <reified VM : ViewModel> rememberWindowViewModel(
    key: String,
    noinline factory: () -> VM,
): VM = viewModel(viewModelStoreOwner = LocalWindowViewModelStoreOwner.current, key = key) { factory() }
