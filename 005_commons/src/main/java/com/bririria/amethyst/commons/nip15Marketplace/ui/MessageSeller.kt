package com.bririria.amethyst.commons.nip15Marketplace.ui

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.navigation.routes.routeToMessage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The conversation with the seller of [note], its field holding [opener] and a link to the listing. */
fun messageSellerBlock(
    author: User,
    note: Note,
    opener: String,
    accountViewModel: AccountViewModel,
): Route? = routeToMessage(author, "$opener\n\n${note.toNostrUri()}", accountViewModel)
