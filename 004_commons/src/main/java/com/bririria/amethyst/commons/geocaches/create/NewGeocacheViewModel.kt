/*
 * Holds the Compose state of a geocache listing form and turns it into a signed, sent event. The
 * UI writes the form fields directly. Pictures go through uploadImage, which counts the uploads in
 * flight so canPublish stays false until they all end. publish checks canPublish again, builds the
 * listing from the fields plus a fresh random value, then signs and sends it through the account.
 * Upload and publish failures are reported through onError.
 */
package com.bririria.amethyst.commons.geocaches.create

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.service.uploads.MediaUri
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.uploads.uploadToDefaultServer
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.tags.geohash.GeoHash
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CancellationException

/**
 * The *New geocache* form at [geohash]: name, description, hint, type, size, difficulty, terrain and
 * pictures (uploaded to the account's media server as they are picked); [publish] signs and sends the
 * listing (kind 37516). Failures go to [onError] (title, message).
 */
class NewGeocacheViewModel(
    private val account: Account,
    val geohash: String,
    private val onError: (String, String) -> Unit = { _, _ -> },
) : ViewModel() {
    // These are the choices for type and size. The form starts type at the first entry of TYPES.
    companion object {
        val TYPES = listOf("traditional", "multi", "mystery", "virtual", "earth", "event")
        val SIZES = listOf("micro", "small", "regular", "large", "other")
    }

    var name by mutableStateOf("")
    var description by mutableStateOf("")
    var hint by mutableStateOf("")
    var type by mutableStateOf(TYPES.first())
    // Starts at "small", which is in SIZES but is not its first entry.
    var size by mutableStateOf("small")
    // Difficulty and terrain both start at 1, and this class never clamps either of them.
    var difficulty by mutableIntStateOf(1)
    var terrain by mutableIntStateOf(1)

    /** The URLs of the uploaded pictures, in the order they were added. */
    val images = mutableStateListOf<String>()

    // Counts the uploads still running; any value above zero makes canPublish false.
    var uploading by mutableIntStateOf(0)
        private set

    var isPublishing by mutableStateOf(false)
        private set

    /** Where the cache is (latitude, longitude); null for a geohash that does not decode. */
    val point: Pair<Double, Double>? get() = GeoHash.decode(geohash)

    // All four conditions must hold. For example, a named cache with a decodable geohash but one
    // upload still running gives false.
    fun canPublish(): Boolean = name.isNotBlank() && point != null && uploading == 0 && !isPublishing

    fun removeImage(url: String) {
        images.remove(url)
    }

    /** Uploads the picture [uri] and adds its URL to [images]. */
    suspend fun uploadImage(
        uri: MediaUri,
        mimeType: String?,
        mediaUploader: MediaUploader,
    ) {
        // The counter goes up before the upload and comes down in finally, so a failed or
        // cancelled upload cannot leave canPublish blocked.
        uploading++
        try {
            // A null result adds nothing, and onError is handed to the helper. A URL already in
            // images is not added a second time.
            uploadToDefaultServer(SelectedMedia(uri, mimeType), account, mediaUploader, onError)?.let { if (it !in images) images.add(it) }
        } finally {
            uploading--
        }
    }

    /** Signs and sends the listing; true once it is sent, false when the form is not complete or signing failed. */
    suspend fun publish(): Boolean {
        // This also blocks a second publish while one is running, because isPublishing makes
        // canPublish false.
        if (!canPublish()) return false
        isPublishing = true
        return try {
            // A new random 16-character value is made on every call. images is copied with toList,
            // so edits after this point do not change the template.
            val template = GeocacheListingEvent.build(RandomInstance.randomChars(16), name, description, geohash, difficulty, terrain, size, type, hint, images.toList())
            account.sendAutomatic(account.sign(template))
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so it ends the coroutine instead of being reported as a
            // publish error.
            throw e
        } catch (e: Exception) {
            Log.w("NewGeocache", "Could not publish the geocache", e)
            onError("Could not publish", e.message ?: e.javaClass.simpleName)
            false
        } finally {
            // Cleared on every exit path, cancellation included, so the form can be published
            // again.
            isPublishing = false
        }
    }
}
