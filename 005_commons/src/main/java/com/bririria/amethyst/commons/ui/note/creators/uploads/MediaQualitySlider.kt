/*
 * Builds the image and video compression control for uploads: a slider over the CompressorQuality
 * presets, a label that says what the chosen preset does, and an inline before/after preview of
 * the first compressible still image. The caller owns the slider position. MediaQualitySlider
 * reads it, maps it onto a shorter track when video compression limits the presets, and reports
 * changes through onPositionChange. CompressionPreview asks the uploader for one preview per
 * preset and caches them per image. It hands the cached previews back to the uploader when the
 * image leaves composition. ComparisonImages stacks the original and compressed images, and both
 * the inline preview and the full-screen zoom dialog use it, the dialog at a higher decode
 * resolution.
 */
package com.bririria.amethyst.commons.ui.note.creators.uploads

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.size.Precision
import coil3.size.Size
import com.bririria.amethyst.commons.audio.player.formatFileSize
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.media_compression_images_up_to
import com.bririria.amethyst.commons.resources.media_compression_preview_compressed
import com.bririria.amethyst.commons.resources.media_compression_preview_original
import com.bririria.amethyst.commons.resources.media_compression_preview_tap_compressed
import com.bririria.amethyst.commons.resources.media_compression_preview_tap_original
import com.bririria.amethyst.commons.resources.media_compression_preview_tap_zoom
import com.bririria.amethyst.commons.resources.media_compression_preview_uncompressed
import com.bririria.amethyst.commons.resources.media_compression_preview_zoom_hint
import com.bririria.amethyst.commons.resources.media_compression_quality_high
import com.bririria.amethyst.commons.resources.media_compression_quality_low
import com.bririria.amethyst.commons.resources.media_compression_quality_medium
import com.bririria.amethyst.commons.resources.media_compression_quality_uncompressed
import com.bririria.amethyst.commons.resources.media_compression_quality_very_high
import com.bririria.amethyst.commons.resources.media_compression_quality_very_low
import com.bririria.amethyst.commons.resources.media_compression_video_target
import com.bririria.amethyst.commons.resources.media_compression_video_target_example
import com.bririria.amethyst.commons.resources.video_compression_needs_ffmpeg
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.ImageCompressionPreview
import com.bririria.amethyst.commons.service.uploads.ImageFileStats
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.service.uploads.MultiOrchestrator
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.VideoAwareSliderSteps
import com.bririria.amethyst.commons.service.uploads.VideoUploadControls
import com.bririria.amethyst.commons.service.uploads.video.VideoCompressionRules
import com.bririria.amethyst.commons.service.uploads.video.VideoInfo
import com.bririria.amethyst.commons.service.uploads.video.VideoStandard
import com.bririria.amethyst.commons.ui.components.edgeToEdgeDialogProperties
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.QuoteBorder
import kotlinx.coroutines.delay
import net.engawapg.lib.zoomable.MouseWheelZoom
import net.engawapg.lib.zoomable.rememberZoomState
import net.engawapg.lib.zoomable.zoomable
import kotlin.math.min
import kotlin.math.roundToInt
import androidx.compose.ui.geometry.Size as GeometrySize

/** Height of the inline comparison preview. */
private val PreviewHeight = 260.dp

/** Largest edge, in pixels, at which the zoom dialog decodes the original image. */
private const val MAX_ZOOM_DECODE_EDGE = 3072

/**
 * The position is always an index into the full CompressorQuality.sliderSteps list, even when the
 * visible track is shorter. Conversion to and from the on-screen index happens only here, so the
 * caller never sees the compact index.
 */
@Composable
fun MediaQualitySlider(
    position: Int,
    onPositionChange: (Int) -> Unit,
    media: MultiOrchestrator?,
    uploader: MediaUploader,
    modifier: Modifier = Modifier,
) {
    // Whether a video will be compressed comes from VideoUploadControls, built from the selected
    // media, the uploader's video compression setting and the current position. Everything else in
    // this composable branches on that flag.
    val controls = VideoUploadControls(media, uploader.videoCompression, position)
    val videoCompressing = controls.compressesVideo
    val allPresets = CompressorQuality.sliderSteps
    // In video mode the track only spans the presets that have a video target.
    val steps = remember(videoCompressing) { VideoAwareSliderSteps.stepsFor(allPresets, videoCompressing) }
    // The clamp is local, so an out-of-range stored position still picks a preset without being
    // written back. For example, -1 reads as index 0 and anything past the end reads as the last
    // preset.
    val platformPosition = position.coerceIn(0, allPresets.lastIndex)
    val quality = CompressorQuality.fromSlider(platformPosition)

    // When video compression is on, moves the stored position onto a preset the video can use.
    LaunchedEffect(videoCompressing) {
        if (videoCompressing) {
            val snapped = VideoAwareSliderSteps.snapForVideo(allPresets, platformPosition)
            if (snapped != platformPosition) onPositionChange(snapped)
        }
    }

    // With no video compression there is no video to probe, so the producer below yields null.
    val video = if (videoCompressing) media?.firstVideo() else null

    // Probes the first video so the label can show the target for its resolution.
    val info by produceState<VideoInfo?>(null, video) {
        value = video?.let { uploader.probeVideo(it.uri) }
    }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = qualityLabel(quality, media?.hasCompressibleImage() == true, videoCompressing, info),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        // The full-list index is converted to the index on the possibly shorter track, so the
        // thumb sits on the right stop in video mode.
        val displayedPosition = VideoAwareSliderSteps.toDisplayedIndex(allPresets, platformPosition, videoCompressing)
        // Slider's steps parameter counts only the stops between the two ends, so size - 2 gives
        // one stop per preset. For example, five presets give range 0..4 and steps = 3. With a
        // single preset, size - 2 is -1 and is raised to 0.
        Slider(
            value = displayedPosition.toFloat(),
            onValueChange = { raw ->
                val compactPosition = raw.roundToInt().coerceIn(0, steps.lastIndex)
                onPositionChange(VideoAwareSliderSteps.fromDisplayedIndex(allPresets, compactPosition, videoCompressing))
            },
            valueRange = 0f..steps.lastIndex.toFloat(),
            steps = (steps.size - 2).coerceAtLeast(0),
        )
        // Only a still image that the uploader will compress gets a preview. A selection of only
        // videos or only non-compressible images shows the slider and label alone.
        val stillImage = media?.let { firstStillImage(it) }
        if (stillImage != null) {
            CompressionPreview(image = stillImage, quality = quality, uploader = uploader)
        }
    }
}

// Preset name, followed by the image size cap (when an image will be compressed) and the
// video target (when a video will be compressed).
@Composable
private fun qualityLabel(quality: CompressorQuality, hasCompressibleImage: Boolean, videoCompressing: Boolean, info: VideoInfo?): String {
    // The when is used as a value over the enum, so it must name every preset, and a new preset
    // will not compile until it gets a label here.
    val qualityName = when (quality) {
        CompressorQuality.VERY_LOW -> stringRes(Res.string.media_compression_quality_very_low)
        CompressorQuality.LOW -> stringRes(Res.string.media_compression_quality_low)
        CompressorQuality.MEDIUM -> stringRes(Res.string.media_compression_quality_medium)
        CompressorQuality.HIGH -> stringRes(Res.string.media_compression_quality_high)
        CompressorQuality.VERY_HIGH -> stringRes(Res.string.media_compression_quality_very_high)
        CompressorQuality.UNCOMPRESSED -> stringRes(Res.string.media_compression_quality_uncompressed)
    }

    // This part is null when the preset has no image size cap or when there is no compressible
    // image, and then joinToString leaves it out.
    val imagePart =
        quality.imageMaxDimension
            ?.takeIf { hasCompressibleImage }
            ?.let { stringRes(Res.string.media_compression_images_up_to, it) }

    // UNCOMPRESSED is excluded here as well, so no video target is shown for it even while video
    // compression is on.
    val videoPart = if (videoCompressing && quality != CompressorQuality.UNCOMPRESSED) videoPhrase(quality, info) else null

    // Only the non-null parts are joined, so a label with just the preset name has no separator.
    // The image and video parts appear in that order when both are present.
    return listOfNotNull(qualityName, imagePart, videoPart).joinToString(" · ")
}

// The video half of qualityLabel. Without a known resolution, or without a rule for it,
// the 1080p target is shown as an example.
@Composable
private fun videoPhrase(quality: CompressorQuality, info: VideoInfo?): String? {
    // This is null when the probe has not finished, failed to return info, or found a resolution
    // without a known standard.
    val standard = info?.resolution?.standard

    if (standard != null) {
        // A standard with no rule for this preset falls through to the 1080p example instead of
        // showing nothing.
        VideoCompressionRules.ruleFor(quality, standard)?.let { rule ->
            return stringRes(Res.string.media_compression_video_target, standard.label, rule.shortSide, mbps(rule.bitrateMbps))
        }
    }

    // When even 1080p has no rule for this preset, the label has no video part at all.
    val rule = VideoCompressionRules.ruleFor(quality, VideoStandard.FHD_1080P) ?: return null

    return stringRes(Res.string.media_compression_video_target_example, rule.shortSide, mbps(rule.bitrateMbps))
}

/**
 * Renders nothing unless controls report that ffmpeg is needed. A caller-supplied modifier
 * replaces the default one entirely, including its top padding.
 */
@Composable
fun VideoCompressionNeedsFfmpegHint(controls: VideoUploadControls, modifier: Modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
    if (!controls.needsFfmpeg) return

    Text(
        text = stringRes(Res.string.video_compression_needs_ffmpeg),
        modifier = modifier,
        color = Color.Gray,
        style = MaterialTheme.typography.bodySmall,
    )
}

// Drops a trailing ".0" so whole-number bitrates read as integers.
private fun mbps(value: Float): String = value.toString().removeSuffix(".0")

// First media that is a still image the uploader would actually compress.
private fun firstStillImage(media: MultiOrchestrator): SelectedMedia? =
    (0 until media.size()).asSequence().map { media.get(it).media }.firstOrNull { it.isImage == true && it.isCompressible }

/**
 * Returns null when either dimension is missing, zero or negative, and the preview then fills the
 * whole area. For example, 4000 × 3000 gives about 1.333.
 */
private fun ImageFileStats.aspectRatio(): Float? {
    val w = width ?: return null
    val h = height ?: return null
    return if (w > 0 && h > 0) w.toFloat() / h else null
}

/**
 * This is the long edge that ComparisonImages caps for decoding. For example, 3000 × 4000 gives
 * 4000.
 */
private fun ImageFileStats.longEdge(): Int? {
    val w = width ?: return null
    val h = height ?: return null
    return maxOf(w, h)
}

// Shows what the selected preset does to this image, debounced so sliding between steps
// doesn't re-encode per tick. Results are cached per preset for this image.
@Composable
private fun CompressionPreview(
    image: SelectedMedia,
    quality: CompressorQuality,
    uploader: MediaUploader,
) {
    // This is a state map, so a result written by the effect below recomposes the preview. Keying
    // remember on the image starts an empty cache when the image changes.
    val results = remember(image) { mutableStateMapOf<CompressorQuality, ImageCompressionPreview>() }
    // This is the fallback shown while another preset's preview is still being computed.
    var lastShown by remember(image) { mutableStateOf<ImageCompressionPreview?>(null) }
    // Keyed on the image, so a dialog left open does not carry over to a different image.
    var showZoomed by remember(image) { mutableStateOf(false) }

    // Releases the cached previews when this image leaves the screen.
    DisposableEffect(image) {
        onDispose {
            uploader.discardCompressionPreviews(results.values.toList())
            results.clear()
        }
    }

    // A preset without an image size cap never requests a preview. It shows only the original,
    // using the last stats for the legend.
    val compresses = quality.imageMaxDimension != null

    // Keyed on image and quality, so moving the slider cancels a pending delay and only a preset
    // held for the full debounce gets encoded. A preset already in the cache returns at once.
    LaunchedEffect(image, quality) {
        if (!compresses || results.containsKey(quality)) return@LaunchedEffect
        delay(300) // debounce — don't re-encode per slider tick
        results[quality] = uploader.previewImageCompression(image.uri, image.mimeType, quality)
    }
    val currentComputedStats = if (compresses) results[quality] else null
    // Remembers the last computed preview so it stays visible while the next one is computed.
    if (currentComputedStats != null && currentComputedStats !== lastShown) SideEffect { lastShown = currentComputedStats }

    // Loading means a compressing preset whose preview is not cached yet. It drives the spinner,
    // the dimmed compressed line and the dialog's spinner.
    val loading = compresses && !results.containsKey(quality)

    if (compresses && !loading && currentComputedStats == null) return
    // A non-compressing preset chosen before any preview has finished shows nothing, because there
    // are no stats or comparison to show yet.
    if (!compresses && lastShown == null) return

    // While loading, the previous preset's preview stays on screen under the spinner. On the very
    // first load both are null and only the original image shows.
    val stats = currentComputedStats ?: lastShown
    val compressedUri: String? = if (compresses) stats?.compressedUri?.toString() else null // UNCOMPRESSED: no comparison, only the original.
    val originalUri = image.uri.toString()
    val zoomHint = stringRes(Res.string.media_compression_preview_tap_zoom)

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().height(PreviewHeight), contentAlignment = Alignment.Center) {
            // Without known dimensions the preview fills the whole area instead.
            val ratio = stats?.original?.aspectRatio()
            // matchHeightConstraintsFirst keeps the box at PreviewHeight and derives the width.
            // For example, a ratio of 1.5 gives 390 dp wide at 260 dp high when the width allows
            // it.
            val modifierWithRatio = if (ratio != null) Modifier.aspectRatio(ratio, matchHeightConstraintsFirst = true) else Modifier.fillMaxSize()
            // The click is disabled until stats exist, so the zoom dialog never opens before the
            // first preview.
            Box(
                modifier =
                    modifierWithRatio
                        .clip(QuoteBorder)
                        .clickable(enabled = stats != null, onClickLabel = zoomHint) { showZoomed = true },
                contentAlignment = Alignment.Center,
            ) {
                // The original is forced when there is no compressed file: a non-compressing
                // preset, or the first preview still loading.
                ComparisonImages(
                    originalUri = originalUri,
                    compressedUri = compressedUri,
                    showOriginal = compressedUri == null,
                    modifier = Modifier.fillMaxSize(),
                )

                // The spinner overlays whichever image is showing, so the old preview stays
                // visible instead of going blank.
                if (loading) {
                    Box(
                        modifier = Modifier.size(36.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    }
                }
            }
        }

        // The hint stays empty until the first preview exists, because tapping does nothing before
        // then.
        val statsHint =
            when {
                !compresses -> stringRes(Res.string.media_compression_preview_uncompressed)
                stats == null -> ""
                else -> zoomHint
            }
        // Compressed stats are dropped for a non-compressing preset, so its line renders empty.
        // stale greys the compressed line while a newer preview is pending.
        ComparisonLegend(
            hint = statsHint,
            original = stats?.original,
            compressed = if (compresses) stats?.compressed else null,
            showOriginal = compressedUri == null,
            stale = loading,
            hintColor = MaterialTheme.colorScheme.primary,
            statsColor = MaterialTheme.colorScheme.onSurface,
        )
    }

    // The dialog gets the same possibly stale stats and URIs as the inline preview, and its
    // spinner follows the same loading flag.
    if (showZoomed) {
        CompressionZoomDialog(
            originalUri = originalUri,
            compressedUri = compressedUri,
            original = stats?.original,
            compressed = if (compresses) stats?.compressed else null,
            stale = loading,
            onDismiss = { showZoomed = false },
        )
    }
}

// Stacks the original and the compressed image and toggles their alpha, so switching between
// them is instant. The compressed image shows once it has loaded, unless the original is requested.
@Composable
private fun ComparisonImages(
    originalUri: String,
    compressedUri: String?,
    showOriginal: Boolean,
    modifier: Modifier = Modifier,
    fullResolution: Boolean = false,
    originalLongEdge: Int? = null,
) {
    // Reset whenever the compressed URI changes, so the original stays visible until the new
    // compressed image has actually loaded. Without this there would be a blank frame between
    // presets.
    var compressedShown by remember(compressedUri) { mutableStateOf(false) }
    val platformContext = LocalPlatformContext.current
    val originalModel =
        if (fullResolution) {
            // For example, a 2000 px long edge decodes at 2000, while an 8000 px or unknown one
            // decodes at 3072. Precision.EXACT tells Coil the loaded image must match that
            // requested size.
            remember(originalUri, originalLongEdge) {
                // Decodes at the image's own long edge, capped so a huge source is never decoded in full.
                val edge = min(originalLongEdge ?: MAX_ZOOM_DECODE_EDGE, MAX_ZOOM_DECODE_EDGE)
                ImageRequest
                    .Builder(platformContext)
                    .data(originalUri)
                    .size(edge, edge)
                    .precision(Precision.EXACT)
                    .build()
            }
        } else {
            // The inline preview passes the plain URI, so AsyncImage sizes the load to its own
            // layout.
            originalUri
        }
    val compressedModel =
        if (fullResolution && compressedUri != null) {
            // Size.ORIGINAL loads the compressed file at its own dimensions, so zooming shows its
            // real pixels without downscaling.
            remember(compressedUri) { ImageRequest.Builder(platformContext).data(compressedUri).size(Size.ORIGINAL).build() }
        } else {
            compressedUri
        }

    // Both images stay composed and only their alpha changes, so flipping between them never
    // reloads either one. The original sits underneath and the compressed image on top.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The original is opaque when it is requested, and also while the compressed image has not
        // loaded yet.
        AsyncImage(
            model = originalModel,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(if (showOriginal || !compressedShown) 1f else 0f),
            contentScale = ContentScale.Fit,
        )
        if (compressedModel != null) {
            // onSuccess is the only place compressedShown becomes true, so a compressed image that
            // fails to load leaves the original showing.
            AsyncImage(
                model = compressedModel,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(if (showOriginal || !compressedShown) 0f else 1f),
                contentScale = ContentScale.Fit,
                onSuccess = { compressedShown = true },
            )
        }
    }
}

/**
 * Labels the comparison: the hint, then the compressed and original stats, with the currently
 * shown version highlighted and the other dimmed.
 */
@Composable
private fun ComparisonLegend(hint: String, original: ImageFileStats?, compressed: ImageFileStats?, showOriginal: Boolean, stale: Boolean, hintColor: Color, statsColor: Color, modifier: Modifier = Modifier) {
    // Both stat lines always render, with an empty Text when their stats are null.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(hint, color = hintColor, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        // Greyed when the original is shown, and also while a newer preview is pending, because
        // these numbers belong to the previous preset.
        StatsLine(
            label = stringRes(Res.string.media_compression_preview_compressed),
            stats = compressed,
            color = if (!showOriginal && !stale) statsColor else Color.Gray,
        )
        // Highlighted only while the original is the visible image.
        StatsLine(
            label = stringRes(Res.string.media_compression_preview_original),
            stats = original,
            color = if (showOriginal) statsColor else Color.Gray,
        )
    }
}

@Composable
private fun StatsLine(label: String, stats: ImageFileStats?, color: Color) {
    // Dimensions need both width and height. For example, 1200 × 800 with a known byte count reads
    // as the label, then "1200 × 800 · " and the formatted size.
    val dimensions =
        if (stats?.width != null && stats.height != null) {
            "${stats.width} × ${stats.height}"
        } else {
            null
        }
    val bytes = stats?.bytes?.let { formatFileSize(it) }
    val statsText = listOfNotNull(dimensions, bytes).joinToString(" · ")
    // Null stats give an empty line. Stats with neither dimensions nor size still show the label
    // and colon.
    Text(
        text = if (stats == null) "" else "$label: $statsText",
        color = color,
        style = MaterialTheme.typography.bodySmall,
    )
}

// Full-screen zoomable comparison. Tapping flips between the original and the compressed
// image when there is a compressed one.
@Composable
private fun CompressionZoomDialog(
    originalUri: String,
    compressedUri: String?,
    original: ImageFileStats?,
    compressed: ImageFileStats?,
    stale: Boolean,
    onDismiss: () -> Unit,
) {
    // Not keyed, but the dialog leaves composition when closed, so each opening starts on the
    // compressed image when one exists.
    var flipped by remember { mutableStateOf(false) }

    // With nothing compressed to compare, this degrades to a pure zoom.
    val showOriginal = flipped || compressedUri == null

    Dialog(onDismissRequest = onDismiss, properties = edgeToEdgeDialogProperties()) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            val zoomableState = rememberZoomState()

            // Tells the zoom state the image's real size so the zoom bounds match it.
            LaunchedEffect(original) {
                val width = original?.width
                val height = original?.height
                if (width != null && height != null) {
                    zoomableState.setContentSize(GeometrySize(width.toFloat(), height.toFloat()))
                }
            }

            // Taps only flip the view when a compressed image exists. With nothing to compare, a
            // tap is ignored and the dialog only zooms.
            ComparisonImages(
                originalUri = originalUri,
                compressedUri = compressedUri,
                showOriginal = showOriginal,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .zoomable(
                            zoomableState,
                            onTap = {
                                if (compressedUri != null) flipped = !flipped
                            },
                            mouseWheelZoom = MouseWheelZoom.Enabled,
                        ),
                fullResolution = true,
                originalLongEdge = original?.longEdge(),
            )

            // The close button is drawn after the image, so it sits above the zoomable area, inset
            // below the status bar.
            IconButton(
                onClick = onDismiss,
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(12.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.4f)),
            ) {
                Icon(Icons.Default.Close, null, Modifier.size(20.dp), tint = Color.White)
            }

            // Shown while the preset's preview is still computing, so the compressed stats in the
            // legend belong to the previous preset.
            if (stale) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(24.dp).size(24.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }

            val zoomHint = stringRes(Res.string.media_compression_preview_zoom_hint)
            // The action hint names the version a tap will switch to, the opposite of the one
            // showing now. It is omitted when nothing can be compared.
            val actionHint =
                when {
                    compressedUri == null -> null
                    showOriginal -> stringRes(Res.string.media_compression_preview_tap_compressed)
                    else -> stringRes(Res.string.media_compression_preview_tap_original)
                }
            // The zoom hint is always first, and the action hint follows on its own line when
            // present.
            val hint = listOfNotNull(zoomHint, actionHint).joinToString("\n")

            // The legend is pinned to the bottom over a translucent band and padded above the
            // navigation bar, so it stays readable over any image.
            ComparisonLegend(
                hint = hint,
                original = original,
                compressed = compressed,
                showOriginal = showOriginal,
                stale = stale,
                hintColor = Color.White,
                statsColor = Color.White,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}
