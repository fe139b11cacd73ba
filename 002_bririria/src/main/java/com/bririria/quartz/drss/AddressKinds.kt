package com.bririria.quartz.drss

import com.bririria.quartz.nip01Core.tags.aTag.ATag

/** True if every `a` tag holds a valid address of one of [kinds] (none at all counts as true). */
fun Array<Array<String>>.onlyAddressesOfKinds(kinds: IntArray): Boolean =
    all { tag ->
        !ATag.isTagged(tag) || ATag.parse(tag)?.let { it.kind in kinds } == true
    }
