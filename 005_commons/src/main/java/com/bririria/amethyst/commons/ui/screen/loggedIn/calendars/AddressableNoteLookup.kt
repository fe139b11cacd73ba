/*
 * Wraps the shared local cache lookup as a plain function from an address to its addressable note.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.core.Address

internal class AddressableNoteLookup : (Address) -> AddressableNote {
    /**
     * Always yields a note, since this cache call's return type is non-null.
     */
    override fun invoke(p0: Address): AddressableNote = LocalCache.getOrCreateAddressableNote(p0)
}
