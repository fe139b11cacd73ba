/*
 * Checks that decodeQrCode reads a rendered QR picture back to its text and that
 * classifyScannedPayload sorts scanned texts into ScannedPayload variants. qrImage draws a ZXing
 * bit matrix pixel by pixel in colours the caller chooses. That lets one helper make both ordinary
 * and inverted codes.
 */
package com.bririria.amethyst.desktop.ui.qrcode

import com.bririria.amethyst.commons.qrcode.ScannedPayload
import com.bririria.amethyst.commons.qrcode.classifyScannedPayload
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class QrScanTest {
    private val hex = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"

    /**
     * Renders text as a 240 by 240 QR picture. The dark and light colours are parameters, so a
     * test can swap them to get a light-on-dark code.
     */
    private fun qrImage(
        text: String,
        dark: Int = 0xFF000000.toInt(),
        light: Int = 0xFFFFFFFF.toInt(),
    ): BufferedImage {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_ARGB)
        // A set matrix cell is a dark module and every other pixel gets the light colour, so no
        // pixel is left at the image's initial value.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) dark else light)
        return image
    }

    @Test
    fun pictureOfACodeIsDecodedAndClassified() {
        val npub = NPub.create(hex)
        val decoded = decodeQrCode(qrImage("nostr:$npub"))
        assertEquals("nostr:$npub", decoded)
        val payload = assertIs<ScannedPayload.Nostr>(classifyScannedPayload(decoded!!))
        assertEquals(NPub(hex), payload.entity)
        assertFalse(payload.containsSecret)
        // A light-on-dark code is read through the inverted picture; a blank picture has no code.
        assertEquals("hello", decodeQrCode(qrImage("hello", dark = 0xFFFFFFFF.toInt(), light = 0xFF000000.toInt())))
        assertNull(decodeQrCode(BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB)))
    }

    @Test
    fun scannedTextsFallIntoTheirShapes() {
        assertIs<ScannedPayload.NostrConnect>(classifyScannedPayload("nostrconnect://$hex?relay=wss%3A%2F%2Fr"))
        // The padded bunker text still classifies as Bunker, so surrounding spaces are ignored.
        assertIs<ScannedPayload.Bunker>(classifyScannedPayload(" bunker://$hex?secret=x "))
        assertIs<ScannedPayload.WalletConnect>(classifyScannedPayload("nostr+walletconnect://$hex?secret=y"))
        // Upper-case invoice text is still recognised as Lightning, and so is a lightning: prefix
        // on the next line.
        assertIs<ScannedPayload.Lightning>(classifyScannedPayload("LNBC10U1PXYZ"))
        assertIs<ScannedPayload.Lightning>(classifyScannedPayload("lightning:lnurl1dp68gurn"))
        assertIs<ScannedPayload.Cashu>(classifyScannedPayload("cashuBo2Fteo"))
        assertEquals("https://example.com/a", assertIs<ScannedPayload.Web>(classifyScannedPayload("https://example.com/a")).url)
        // A bare 64-character hex key in upper case becomes HexKey. Its npub equals the one made
        // from the lower-case hex.
        assertEquals(NPub.create(hex), assertIs<ScannedPayload.HexKey>(classifyScannedPayload(hex.uppercase())).npub)
        val nsec = assertIs<ScannedPayload.Nostr>(classifyScannedPayload(NSec.create(hex)))
        assertTrue(nsec.containsSecret)
        // Text that looks like a bech32 key but doesn't parse falls through to Unknown, which
        // keeps the raw input.
        assertEquals("npub1broken", assertIs<ScannedPayload.Unknown>(classifyScannedPayload("npub1broken")).raw)
    }
}
