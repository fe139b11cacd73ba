/*
 * Checks that routeForScan turns a scanned text into the screen to open. A decoded npub picture
 * gives the profile route, a note or event id gives the note route, and a web link gives no route
 * at all. The picture is drawn in RGB with black modules on white.
 */
package com.bririria.amethyst.desktop.ui.qrcode

import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NNote
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RouteForScanTest {
    private val hex = "c2491e0f2ae3e5cb627ed280972b4db457db5934c6820839d499e04b2ef34e43"

    @Test
    fun aScannedNpubOpensTheProfileANoteItsThreadAndAnythingElseNothing() {
        val matrix = QRCodeWriter().encode("nostr:" + NPub.create(hex), BarcodeFormat.QR_CODE, 240, 240)
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        assertEquals(Route.Profile(hex), routeForScan(decodeQrCode(picture)!!))
        // The bare note id has no nostr: prefix, while the event on the next line has one, and
        // both open the same note.
        assertEquals(Route.Note(hex), routeForScan(NNote.create(hex)))
        assertEquals(Route.Note(hex), routeForScan("nostr:" + NEvent.create(hex, null, 1, emptyList())))
        assertNull(routeForScan("https://example.org/page"))
    }
}
