@file:JvmName("CartSaveStoreKt")

package com.bririria.amethyst.commons.cartridges

import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores

/** The app-scoped cartridge save-store over its own named file. */
fun AppPreferenceStores.cartSaveStore(): CartSaveStore = CartSaveStore(getDataStore("cart_saves"))
