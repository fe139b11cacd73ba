package com.bririria.quartz.experimental.decentralizedLists.item

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.TagArrayBuilder

/** The addressable event the item lists, as an `a` tag. */
fun TagArrayBuilder<AddressableListItemEvent>.itemAddress(address: Address): TagArrayBuilder<AddressableListItemEvent> = addUniqueValueIfNew(arrayOf("a", address.toValue()))
