/*
 * Suspending extension that hands the move of one article bookmark to the given group model, with
 * the call run inside reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.display

import com.bririria.amethyst.commons.bookmarkgroups.display.BookmarkGroupViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.Address

suspend fun BaseAccountViewModel.moveArticleBookmarkWithSigner(
  model: BookmarkGroupViewModel,
  articleAddress: Address,
  isPrivate: Boolean,
) {
  reportSignerErrors {
    // The target group is always the model's own bookmarkGroupIdentifier, so callers supply only
    // the address and the isPrivate flag.
    model.moveArticleBookmark(model.bookmarkGroupIdentifier, articleAddress, isPrivate)
  }
}
