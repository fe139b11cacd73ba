/*
 * Turns a picked file into the bytes to upload and sends them to a Blossom server. prepare picks
 * the path: JPEG, PNG and BMP pictures are decoded, scaled and re-encoded by compressImage, and
 * the copy is kept only if smaller; videos go to the video compressor when it is available and the
 * preset is not UNCOMPRESSED; anything else is sent as it is. upload then hashes the prepared
 * bytes, has the signer sign an upload authorization for that hash and size, posts the bytes, and
 * deletes any temporary copy. Each preview's copy stays in the temp directory until
 * discardCompressionPreviews removes it.
 */
package com.bririria.amethyst.commons.service.uploads

import com.bririria.amethyst.commons.notices.UserNotice
import com.bririria.amethyst.commons.service.upload.AmethystTempDir
import com.bririria.amethyst.commons.service.upload.video.FfmpegVideoCompressor
import com.bririria.amethyst.commons.service.upload.video.VideoCompressionResult
import com.bririria.amethyst.commons.service.upload.video.VideoCompressor
import com.bririria.amethyst.commons.service.uploads.video.VideoInfo
import com.bririria.amethyst.commons.util.deleteOrWarn
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.quartz.nipB7Blossom.BlossomUploadResult
import com.bririria.quartz.utils.Log
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compresses picked media (pictures scaled and re-encoded here, videos through [videoCompression])
 * and uploads them to a Blossom server with a kind-24242 authorization signed by the user.
 */
class MediaUploader(
    val videoCompression: VideoCompressor = FfmpegVideoCompressor(),
    private val client: BlossomClient = BlossomClient(),
) {
    /** A file ready to upload, the [UserNotice]s its compression gave, and whether it is a temporary copy. */
    class Prepared(
        val file: File,
        val mimeType: String?,
        val notices: List<UserNotice>,
        val temporary: Boolean,
    )

    /**
     * Null for a URI that is not a local file; otherwise whatever the video compressor's probe
     * gives.
     */
    suspend fun probeVideo(uri: MediaUri): VideoInfo? = uri.file()?.let { videoCompression.probe(it) }

    /** Compresses the picture [uri] at [quality] into a temporary file, for the slider's preview. */
    suspend fun previewImageCompression(
        uri: MediaUri,
        mimeType: String?,
        quality: CompressorQuality,
    ): ImageCompressionPreview =
        withContext(Dispatchers.IO) {
            val source = uri.file()
            // A missing file or one ImageIO cannot decode gives a null image, so the preview then
            // has no compressed copy, only the original's byte count.
            val image = source?.let { runCatching { ImageIO.read(it) }.getOrNull() }
            val original = ImageFileStats(image?.width, image?.height, source?.length())
            // Unlike prepare, this compresses any decodable picture whatever its MIME type and
            // keeps the copy even when it is larger, so the slider shows the real effect of the
            // preset.
            val compressed = if (image != null && quality.imageMaxDimension != null) compressImage(image, mimeType, quality) else null
            // The compressed sizes come from the scaled image and the written file; the copy is
            // given as a file URI so image loaders can show it.
            ImageCompressionPreview(original, compressed?.let { ImageFileStats(it.second.width, it.second.height, it.first.length()) }, compressed?.first?.let { MediaUri(it.toURI().toString()) })
        }

    /**
     * Previews without a copy are skipped, and a copy that cannot be deleted is only logged.
     */
    fun discardCompressionPreviews(previews: List<ImageCompressionPreview>) {
        previews.forEach { it.compressedUri?.file()?.deleteOrWarn(TAG, "compression preview") }
    }

    /** [media] as it will be uploaded at [quality]: a smaller copy where compression gives one, else the file itself. */
    suspend fun prepare(
        media: SelectedMedia,
        quality: CompressorQuality,
        onProgress: (Double) -> Unit = {},
    ): Prepared {
        // Only file: URIs can be uploaded; any other URI throws IllegalArgumentException before
        // any work is done.
        val source = media.uri.file() ?: throw IllegalArgumentException("Not a local file: ${media.uri}")
        // Needs both a JPEG, PNG or BMP type and a preset with a dimension, so UNCOMPRESSED never
        // reaches compressImage.
        if (media.isCompressible && quality.imageMaxDimension != null) {
            // ImageIO.read gives null for content it cannot decode; compression is then skipped
            // and the file falls through to the later steps.
            val image = withContext(Dispatchers.IO) { ImageIO.read(source) }
            val compressed = image?.let { withContext(Dispatchers.IO) { compressImage(it, media.mimeType, quality) } }
            // The copy is used only when strictly smaller: a 300 KB JPEG whose copy is 350 KB is
            // sent as it is. The MIME type follows the copy's encoding, so a PNG without alpha is
            // sent as image/jpeg.
            if (compressed != null && compressed.first.length() < source.length()) return Prepared(compressed.first, compressed.third, emptyList(), true)
            // A larger copy is deleted before falling through; when no copy was made there is
            // nothing to delete.
            compressed?.first?.deleteOrWarn(TAG, "larger compressed image")
        }
        // Compressible pictures are not videos, so they never reach this branch; a video is sent
        // unchanged when no compressor is available or the preset is UNCOMPRESSED.
        if (media.isVideo && quality != CompressorQuality.UNCOMPRESSED && videoCompression.available) {
            // A compressed MP4 is a temporary copy; when the compressor kept the original, a
            // stripped copy, if one was made, is temporary, and otherwise the source itself is
            // sent and kept.
            return when (val result = videoCompression.compress(source, quality, false, onProgress)) {
                is VideoCompressionResult.Compressed -> Prepared(result.file, "video/mp4", result.notices, true)
                is VideoCompressionResult.Original -> Prepared(result.strippedFile ?: source, media.mimeType, result.notices, result.strippedFile != null)
            }
        }
        // temporary is false here, so upload never deletes the user's own file.
        return Prepared(source, media.mimeType, emptyList(), false)
    }

    /** Compresses [media] at [quality] and uploads it to [server], authorized by [signer]; the server's descriptor. */
    suspend fun upload(
        media: SelectedMedia,
        quality: CompressorQuality,
        server: String,
        signer: NostrSigner,
        alt: String = "",
    ): BlossomUploadResult {
        // No progress callback is passed, so video compression progress is not reported during an
        // upload.
        val prepared = prepare(media, quality)
        try {
            // The whole file is read into memory, because the hash in the authorization and the
            // request body must come from the same bytes.
            val bytes = withContext(Dispatchers.IO) { prepared.file.readBytes() }
            // The authorization names this exact hash and byte size; alt is empty unless the
            // caller gives one.
            val auth = BlossomAuthorizationEvent.createUploadAuth(sha256(bytes).toHexKey(), bytes.size.toLong(), alt, signer)
            return client.upload(server, bytes, prepared.mimeType, auth.toAuthorizationHeader())
        } finally {
            // Runs whether the upload succeeds or throws, so a compressed copy never outlives the
            // call.
            if (prepared.temporary) prepared.file.deleteOrWarn(TAG, "compressed upload")
        }
    }

    /** [image] scaled to the preset's long edge and encoded (JPEG, or PNG when it has transparency): the file, the image, its MIME type. */
    private fun compressImage(
        image: BufferedImage,
        mimeType: String?,
        quality: CompressorQuality,
    ): Triple<File, BufferedImage, String>? {
        // Callers already check for a dimension; this only returns null for a preset without one.
        val max = quality.imageMaxDimension ?: return null
        // The scale is capped at 1, so pictures are never enlarged: a 4000×3000 picture at MEDIUM
        // (1600) gets 0.4 and becomes 1600×1200, while an 800×600 one stays 800×600.
        val scale = minOf(1.0, max.toDouble() / maxOf(image.width, image.height))
        // Sizes are truncated and kept at least 1 pixel: a 10000×5 strip at VERY_LOW scales its
        // height to 0.32, which becomes 1.
        val width = maxOf(1, (image.width * scale).toInt())
        val height = maxOf(1, (image.height * scale).toInt())
        // PNG with alpha is kept only when the image has an alpha channel and the source was not a
        // JPEG; everything else is drawn onto opaque RGB and saved as JPEG.
        val alpha = image.colorModel.hasAlpha() && mimeType != "image/jpeg"
        val scaled = BufferedImage(width, height, if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        scaled.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            // Draws the whole source into the new size with bilinear filtering; the graphics
            // context is then disposed to free its resources.
            drawImage(image, 0, 0, width, height, null)
            dispose()
        }
        return try {
            if (alpha) {
                // PNG takes no quality setting, so jpegQuality plays no part on this path; the
                // caller owns the file and deletes it.
                val out = AmethystTempDir.createTempFile("amethyst_image_", ".png")
                ImageIO.write(scaled, "png", out)
                Triple(out, scaled, "image/png")
            } else {
                val out = AmethystTempDir.createTempFile("amethyst_image_", ".jpg")
                // Takes the first JPEG writer ImageIO offers; explicit compression mode is needed
                // for compressionQuality to take effect.
                val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
                ImageIO.createImageOutputStream(out).use { stream ->
                    writer.output = stream
                    val params = writer.defaultWriteParam.apply {
                        compressionMode = ImageWriteParam.MODE_EXPLICIT
                        compressionQuality = quality.jpegQuality
                    }
                    writer.write(null, IIOImage(scaled, null, null), params)
                }
                writer.dispose()
                Triple(out, scaled, "image/jpeg")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not compress the image", e)
            null
        }
    }

    private companion object {
        const val TAG = "MediaUploader"
    }
}
