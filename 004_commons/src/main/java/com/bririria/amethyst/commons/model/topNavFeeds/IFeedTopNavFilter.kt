/*
 * One-method contract by which a feed filter says, per author public key, whether that author
 * belongs.
 */
package com.bririria.amethyst.commons.model.topNavFeeds

import com.bririria.quartz.nip01Core.core.HexKey

/** The authors a top-nav feed (a follow list, a set of people, ...) shows. */
interface IFeedTopNavFilter {
    fun matchAuthor(pubkey: HexKey): Boolean
}
