/*
 * Plays a cartridge in a dialog and connects it to the host. CartPlayerDialog builds one
 * KikoPlayer per url and pin, registers it in the shared one-slot livePlayers, resumes it, and
 * closes it when the dialog leaves composition. The player pulls its bytes through fetchCart,
 * which downloads them and checks the pinned SHA-256. The hash of those bytes then selects the
 * save slot. CartPlayerPanel copies each published frame into a bitmap, overlays status text, and
 * turns key presses into the console's button mask.
 */
package com.bririria.amethyst.commons.ui.cartridges

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bririria.amethyst.commons.cartridges.CartSaveStore
import com.bririria.amethyst.commons.cartridges.LivePlayers
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cart_keys
import com.bririria.amethyst.commons.resources.cart_loading
import com.bririria.amethyst.commons.resources.cart_no_cart
import com.bririria.amethyst.commons.resources.cart_not_a_cart
import com.bririria.amethyst.commons.resources.cart_pause
import com.bririria.amethyst.commons.resources.cart_screen
import com.bririria.amethyst.commons.resources.cart_stopped
import com.bririria.amethyst.commons.resources.close
import com.bririria.amethyst.commons.service.RoleBasedHttpClientBuilder
import com.bririria.amethyst.commons.service.image.argbPixelsToImageBitmap
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.kiko.player.KikoPlayer
import com.bririria.kiko.player.KikoPlayerHost
import com.bririria.kiko.player.openPlatformAudioSink
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Plays the cartridge at [url] in a dialog: the 128x128 screen, the keys as the console's buttons,
 * pause with its menu, sound on the default output, and the cart's saves kept per cartridge in the
 * app's folder. With [pinnedSha256], bytes of another hash are refused.
 */
@Composable
fun CartPlayerDialog(
    url: String,
    pinnedSha256: String?,
    accountViewModel: AccountViewModel,
    onDismiss: () -> Unit,
) {
    val saves = LocalAppServices.current.cartSaveStore
    // The player is keyed on url and pin only. A different account view model or save store keeps
    // the existing player until one of these two changes.
    val player = remember(url, pinnedSha256) { cartPlayer(url, pinnedSha256, accountViewModel.httpClientBuilder, saves) }
    // Keyed on the player, so a new url disposes the old player, removing and closing it, before
    // the new one is registered and resumed.
    DisposableEffect(player) {
        // Registration in the shared slot comes before resume, so the rule on livePlayers applies
        // before this player starts running.
        livePlayers.touch(player)
        player.resume()
        onDispose {
            // Leaving the dialog both drops the player from the shared slot and closes it.
            livePlayers.remove(player)
            player.close()
        }
    }
    // Turning off the platform width lets the panel's 512 dp screen decide the dialog's width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CartPlayerPanel(player, onDismiss)
    }
}

/** One cartridge runs at a time: starting another closes the one before. */
private val livePlayers = LivePlayers<KikoPlayer>(1) { it.close() }

/**
 * Nothing is downloaded here. source is a suspending lambda that the player invokes to get its
 * bytes.
 */
private fun cartPlayer(
    url: String,
    pinnedSha256: String?,
    http: RoleBasedHttpClientBuilder,
    saves: CartSaveStore,
): KikoPlayer {
    // Saves are kept under the hash of the bytes played.
    var cartHash: String? = null
    // cartHash is captured by both lambdas. source sets it after a successful fetch, and the save
    // store reads it through forCart, seeing null until then.
    return KikoPlayer(
        source = { fetchCart(url, pinnedSha256, http).also { cartHash = sha256Hex(it) } },
        saves = saves.forCart { cartHash },
        host = object : KikoPlayerHost {
            // Player log lines go to standard error with a fixed prefix.
            override fun log(message: String) = System.err.println("I/Kiko: $message")
        },
        openAudio = ::openPlatformAudioSink,
    )
}

private suspend fun fetchCart(
    url: String,
    pinnedSha256: String?,
    http: RoleBasedHttpClientBuilder,
): ByteArray =
    withContext(Dispatchers.IO) {
        // The OkHttp call blocks, hence the IO dispatcher. use closes the response even when the
        // status check throws.
        val bytes = http.okHttpClientForImage(url).newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body.bytes()
        }
        // The hex comparison ignores case, so an upper-case pin matches the lower-case digest.
        // With no pin, any bytes are accepted.
        if (pinnedSha256 != null && !sha256Hex(bytes).equals(pinnedSha256, ignoreCase = true)) {
            throw IOException("the cartridge's sha256 is not the one the note pins")
        }
        bytes
    }

/**
 * Produces lower-case hex, two digits per byte, 64 characters for SHA-256. %02x formats a negative
 * Byte as its unsigned value.
 */
private fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The console's button bits of a host key: arrows, then O and X. */
private fun buttonOf(key: Key): Int =
    when (key) {
        // Arrows map to the low four bits, from Left at 0x01 to Down at 0x08.
        Key.DirectionLeft -> 0x01
        Key.DirectionRight -> 0x02
        Key.DirectionUp -> 0x04
        Key.DirectionDown -> 0x08
        // Any of three keys presses O and any of three presses X. Every other key maps to 0,
        // meaning it is not a console button.
        Key.Z, Key.C, Key.N -> 0x10
        Key.X, Key.V, Key.M -> 0x20
        else -> 0
    }

@Composable
private fun CartPlayerPanel(
    player: KikoPlayer,
    onDismiss: () -> Unit,
) {
    val status by player.status.collectAsState()
    // frameNumber serves only as the key that makes the frame below be copied again when the
    // player publishes a new one.
    val frameNumber by player.frameNumber.collectAsState()
    // One 128x128 buffer is reused for every frame and overwritten by copyFrame.
    val pixels = remember { IntArray(128 * 128) }
    // A copyFrame result of 0 means no frame. The screen then stays black and the status message
    // can show.
    val frame = remember(frameNumber) { if (player.copyFrame(pixels) == 0L) null else argbPixelsToImageBitmap(pixels, 128, 128) }
    // Held buttons live in a one-element array, so the key handler can update them without
    // triggering recomposition.
    val held = remember { intArrayOf(0) }
    val focus = remember { FocusRequester() }
    // Focus is requested once on entry, so keys reach the handler without a click first.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val pause = {
        // A second press while the menu is open resumes, as the pause button does on the console.
        if (!player.openPauseMenu()) player.tapPause()
    }

    Surface(shape = MaterialTheme.shapes.large) {
        Column(
            Modifier
                .padding(16.dp)
                .focusRequester(focus)
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Enter || event.key == Key.P) {
                        // Enter and P are consumed on both key down and key up, but only key down
                        // toggles pause, so one press acts once.
                        if (event.type == KeyEventType.KeyDown) pause()
                        return@onPreviewKeyEvent true
                    }
                    val bit = buttonOf(event.key)
                    if (bit == 0) return@onPreviewKeyEvent false
                    // Key down sets the bit and key up clears it, and the whole mask is sent each
                    // time. Holding Left and Z, for example, sends 0x11.
                    held[0] = if (event.type == KeyEventType.KeyDown) held[0] or bit else held[0] and bit.inv()
                    player.setButtons(held[0])
                    true
                }.focusable(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 512 dp is four times 128. FilterQuality.None keeps the enlarged pixels sharp instead
            // of blurred.
            Box(Modifier.size(512.dp).background(Color.Black), contentAlignment = Alignment.Center) {
                frame?.let {
                    Image(it, stringRes(Res.string.cart_screen), Modifier.fillMaxSize(), filterQuality = FilterQuality.None)
                }
                // Failed tells bytes that are not a cartridge apart from any other failure.
                // Stopped shows its error, or a generic stopped notice, only while no frame
                // exists, so a drawn picture stays uncovered.
                val message =
                    when (val s = status) {
                        KikoPlayer.Status.Loading -> stringRes(Res.string.cart_loading)
                        is KikoPlayer.Status.Failed ->
                            stringRes(if (s.reason == KikoPlayer.Reason.NOT_A_CART) Res.string.cart_not_a_cart else Res.string.cart_no_cart)
                        is KikoPlayer.Status.Stopped -> if (frame == null) s.error ?: stringRes(Res.string.cart_stopped) else null
                        KikoPlayer.Status.Playing -> null
                    }
                message?.let { Text(it, color = Color.White) }
            }
            Text(stringRes(Res.string.cart_keys), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pause is enabled only while playing. The button and the Enter and P keys share
                // the same pause lambda.
                TextButton(onClick = { pause() }, enabled = status == KikoPlayer.Status.Playing) { Text(stringRes(Res.string.cart_pause)) }
                TextButton(onClick = onDismiss) { Text(stringRes(Res.string.close)) }
            }
        }
    }
}
