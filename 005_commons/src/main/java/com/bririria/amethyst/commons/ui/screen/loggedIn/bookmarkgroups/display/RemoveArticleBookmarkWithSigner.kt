/*
 * Suspending extension that hands the removal of one article bookmark to the given group model,
 * with the call run inside reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.display

import com.bririria.amethyst.commons.bookmarkgroups.display.BookmarkGroupViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.Address

suspend fun BaseAccountViewModel.removeArticleBookmarkWithSigner(
  model: BookmarkGroupViewModel,
  articleAddress: Address,
  isPrivate: Boolean,
) {
  reportSignerErrors {
    // The group comes from the model itself, so the same model instance fixes which group is
    // edited.
    model.removeArticleBookmark(model.bookmarkGroupIdentifier, articleAddress, isPrivate)
  }
}
