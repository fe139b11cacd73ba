/*
 * Opens a `lightning:` URI built from the invoice through an injectable opener, which defaults to
 * the desktop's browse action. Any exception, whether from building the URI or from opening it,
 * yields false.
 */
package com.bririria.amethyst.commons.ui.wallet

import java.awt.Desktop
import java.net.URI

/**
 * Hands a lightning invoice to the wallet app the desktop opens `lightning:` links with; false
 * when none takes it.
 */
class WalletAppLauncher(
    private val open: (URI) -> Unit = { Desktop.getDesktop().browse(it) },
) {
    fun launch(bolt11: String): Boolean = runCatching { open(URI("lightning:$bolt11")) }.isSuccess
}
