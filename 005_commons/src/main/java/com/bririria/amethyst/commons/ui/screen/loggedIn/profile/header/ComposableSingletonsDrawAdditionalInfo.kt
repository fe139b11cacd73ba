/*
 * Supplies the icons for the profile header's extra info as lambdas, created once in an object so
 * callers get the same instances on every recomposition. One shows a QR code drawable and two show
 * a copy symbol. All three use size15Modifier and the theme's placeholderText color, so they match
 * in size and shade.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.copy_nprofile_to_clipboard
import com.bririria.amethyst.commons.resources.copy_npub_to_clipboard
import com.bririria.amethyst.commons.resources.ic_qrcode
import com.bririria.amethyst.commons.resources.show_nprofile_as_a_qr_code
import com.bririria.amethyst.commons.ui.painterRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.placeholderText
import com.bririria.amethyst.commons.ui.theme.size15Modifier

internal object ComposableSingletonsDrawAdditionalInfo {
    /**
     * This call takes a drawable painter, while the calls below take symbols. Two Icon functions
     * are imported, and Kotlin picks the overload by argument type.
     */
    val nprofileQrCodeIcon: @Composable () -> Unit = { Icon(painterRes(Res.drawable.ic_qrcode, 1), stringRes(Res.string.show_nprofile_as_a_qr_code), size15Modifier, MaterialTheme.colorScheme.placeholderText) }
    val copyNpubIcon: @Composable () -> Unit = { Icon(MaterialSymbols.ContentCopy, stringRes(Res.string.copy_npub_to_clipboard), size15Modifier, MaterialTheme.colorScheme.placeholderText) }
    val copyNprofileIcon: @Composable () -> Unit = { Icon(MaterialSymbols.ContentCopy, stringRes(Res.string.copy_nprofile_to_clipboard), size15Modifier, MaterialTheme.colorScheme.placeholderText) }
}
