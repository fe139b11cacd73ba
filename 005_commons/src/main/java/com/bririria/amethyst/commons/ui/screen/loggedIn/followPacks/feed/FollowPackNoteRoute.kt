package com.bririria.amethyst.commons.ui.screen.loggedIn.followPacks.feed

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.navigation.Route

/**
 * Builds the route that opens the given note.
 */
internal suspend fun followPackNoteRoute(note: AddressableNote): Route = Route.Note(note.idHex)
