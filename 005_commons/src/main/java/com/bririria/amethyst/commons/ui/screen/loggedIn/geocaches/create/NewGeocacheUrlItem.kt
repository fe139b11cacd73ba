/*
 * Shows one photo thumbnail in a lazy list of geocache photos, picking the URL at position it from
 * items and loading it through MyAsyncImage. A small round close button sits over the thumbnail's
 * top-right corner. Tapping it runs a callback built from the view model and that URL.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.geocaches.create.NewGeocacheViewModel
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.geocache_photo_remove
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

@Composable
fun LazyItemScope.NewGeocacheUrlItem(
    it: Int,
    items: List<String>,
    model: NewGeocacheViewModel,
    accountViewModel: AccountViewModel,
) {
    // The index must be valid for items, or this lookup throws.
    val url = items[it]
    Box(contentAlignment = Alignment.TopStart) {
        // Once loaded, the image is cropped to fill an 88dp square with 10dp rounded corners; no
        // description is given, so the image is skipped by accessibility services.
        MyAsyncImage(
            imageUrl = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            mainImageModifier = Modifier,
            loadedImageModifier = Modifier.size(88.dp).clip(RoundedCornerShape(10.dp)),
            accountViewModel = accountViewModel,
        )

        // Keyed on model and url, so the same callback is kept across recompositions and rebuilt
        // only when either changes.
        val removeCallback = remember(model, url) { RemoveGeocacheImage(model, url) }

        // Order matters: the outer 4dp insets the button from the corner, then clip, background
        // and clickable all apply to the circle. The inner 3dp around the 14dp icon makes a 20dp
        // circle.
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                    .clickable(onClick = removeCallback)
                    .padding(3.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The close icon alone carries the text label for the remove action.
            Icon(
                symbol = MaterialSymbols.Close,
                contentDescription = stringRes(Res.string.geocache_photo_remove),
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
