package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.bririria.amethyst.commons.model.MediaAspectRatioCache
import com.bririria.amethyst.commons.ui.components.ReportCaptureLoading
import com.bririria.amethyst.desktop.service.media.MediaHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.coroutines.executeAsync
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

@Composable
fun AnimatedGifImage(
    url: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    onError: (() -> Unit)? = null,
) {
    // Keyed on url, so a new url starts from its own cache entry and a cleared failure flag.
    var gif by remember(url) { mutableStateOf(GifSourceCache.get(url)) }
    var failed by remember(url) { mutableStateOf(false) }

    if (gif == null && !failed) ReportCaptureLoading()

    LaunchedEffect(url) {
        failed = false
        // A cache hit needs no network or decode.
        if (gif != null) return@LaunchedEffect
        gif =
            withContext(Dispatchers.IO) {
                loadGif(url)?.also { GifSourceCache.put(url, it) }
            }
        if (gif == null) failed = true
    }

    val current = gif
    when {
        current != null -> {
            val frame =
                remember(current) { mutableStateOf(current.firstFrame) }
            current.bytes?.let { bytes -> LaunchedEffect(current) { playGif(bytes) { frame.value = it } } }
            Image(
                bitmap = frame.value,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = contentScale,
            )
        }
        failed ->
            AsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = modifier,
                onError = onError?.let { cb -> remember(cb) { { _: AsyncImagePainter.State.Error -> cb() } } },
                contentScale = contentScale,
            )
        else -> Box(modifier = modifier)
    }
}

private const val MIN_FRAME_DURATION_MS = 20

private const val MIN_FRAME_GAP_MS = 10L // never busy-spin between frames

/**
 * Decode frames off the main thread and show each one as it's ready, holding for the frame's
 * duration. Pure Skia, no AWT. Runs until the coroutine is cancelled.
 */
private suspend fun playGif(
    bytes: ByteArray,
    show: (ImageBitmap) -> Unit,
) {
    val player =
        try {
            withContext(Dispatchers.Default) { GifPlayer(bytes) }
        } catch (e: Exception) {
            // Catching Exception also catches cancellation; this rethrows it so a cancelled effect
            // ends instead of logging a failure.
            currentCoroutineContext().ensureActive()
            println("AnimatedGif: cannot play — ${e.message}")
            return
        }
    try {
        var next = 0
        while (currentCoroutineContext().isActive) {
            val started = System.nanoTime()
            val frame = withContext(Dispatchers.Default) { player.decode(next) }
            show(frame)
            val decodeMs = (System.nanoTime() - started) / 1_000_000
            // Decode time is taken out of the frame's hold. For example, a 100 ms frame that took
            // 30 ms to decode waits 70 ms, and a 120 ms decode still waits the 10 ms floor.
            delay((player.duration(next) - decodeMs).coerceAtLeast(MIN_FRAME_GAP_MS))
            // Wraps to frame 0, so playback loops until the coroutine is cancelled.
            next = (next + 1) % player.frameCount
        }
    } catch (e: Exception) {
        // Rethrows cancellation so only real decode errors are logged; the finally block still
        // closes the player either way.
        currentCoroutineContext().ensureActive()
        println("AnimatedGif: stopped playing — ${e.message}")
    } finally {
        // Runs on cancellation as well, so the player is always released.
        player.close()
    }
}

private const val SOURCE_CACHE_BYTES = 64L * 1024 * 1024

// Over Tor or for encrypted media, bypass the disk cache.
private suspend fun gifBytes(url: String): ByteArray? {
    val disk = if (!MediaHttp.viaTor(url) && !MediaHttp.isEncrypted(url)) SingletonImageLoader.get(PlatformContext.INSTANCE).diskCache else null
    val key = "gif:$url" // own key namespace

    // An unreadable cache entry is ignored and the bytes are fetched from the network.
    disk?.openSnapshot(key)?.use { snapshot ->
        runCatching { disk.fileSystem.read(snapshot.data) { readByteArray() } }.getOrNull()?.let { return it }
    }

    // A non-success status returns null, which makes the composable fall back to AsyncImage.
    val bytes = MediaHttp.imageClient(url).newCall(Request.Builder().url(url).build()).executeAsync().use { if (!it.isSuccessful) return null else it.body.bytes() }

    // Best-effort write-then-commit: a cache-write failure doesn't lose the bytes we already have.
    disk?.openEditor(key)?.let { editor ->
        try {
            disk.fileSystem.write(editor.data) { write(bytes) }
            editor.commit()
        } catch (e: Exception) {
            // Discards the partial entry so a truncated file is never served from the cache.
            editor.abort()
        }
    }
    return bytes
}

private suspend fun loadGif(url: String): GifSource? {
    try {
        val bytes = gifBytes(url) ?: return null

        // Read the size and decode the first frame; a corrupt body fails here.
        Data.makeFromBytes(bytes).use { data ->
            Codec.makeFromData(data).use { codec ->
                val frames = codec.frameCount
                // A body with no frames counts as a failure, not as an empty image.
                if (frames <= 0) return null
                val w = codec.width
                val h = codec.height
                // Record the measured size in the shared aspect-ratio cache.
                MediaAspectRatioCache.add(url, w, h)
                val firstBitmap = Bitmap()
                firstBitmap.allocN32Pixels(w, h)
                codec.readPixels(firstBitmap, 0)
                firstBitmap.setImmutable()
                // A single-frame image keeps no bytes, so no playback loop is started for it.
                return GifSource(bytes = if (frames > 1) bytes else null, firstFrame = firstBitmap.asComposeImageBitmap())
            }
        }
    } catch (e: Exception) {
        // Rethrows cancellation instead of logging it as a load failure and returning null.
        currentCoroutineContext().ensureActive()
        println("AnimatedGif: failed to load $url — ${e.message}")
    }
    return null
}

/** A decoded GIF: its still [firstFrame], and its [bytes] when it has more frames to play (null for one frame). */
class GifSource(
    val bytes: ByteArray?,
    val firstFrame: ImageBitmap,
)

/**
 * The GIFs decoded so far, by url, so a GIF shown again (in the note, then in the lightbox) starts
 * at once. Kept under [SOURCE_CACHE_BYTES] of encoded bytes and first-frame pixels; the least
 * recently used go first.
 */
object GifSourceCache {
    private val sources = LinkedHashMap<String, GifSource>(16, 0.75f, true)
    private var held = 0L

    @Synchronized
    fun get(url: String): GifSource? = sources[url]

    @Synchronized
    fun put(
        url: String,
        source: GifSource,
    ) {
        sources.put(url, source)?.let { held -= it.weight() }
        held += source.weight()
        val eldest = sources.entries.iterator()
        while (held > SOURCE_CACHE_BYTES && sources.size > 1 && eldest.hasNext()) {
            val entry = eldest.next()
            if (entry.key == url) continue
            held -= entry.value.weight()
            eldest.remove()
        }
    }

    private fun GifSource.weight(): Long = (bytes?.size ?: 0) + 4L * firstFrame.width * firstFrame.height
}

/**
 * Plays a GIF's frames from its [bytes] with Skia: [decode] gives frame n whole (the frames it
 * builds on are composed in), [duration] how long it shows. A frame shorter than
 * [MIN_FRAME_DURATION_MS] shows for 100 ms, as browsers do.
 */
class GifPlayer(
    bytes: ByteArray,
) : AutoCloseable {
    private val data = Data.makeFromBytes(bytes)
    private val codec = Codec.makeFromData(data)
    private val durations = codec.framesInfo.map { if (it.duration < MIN_FRAME_DURATION_MS) 100L else it.duration.toLong() }

    val frameCount: Int get() = codec.frameCount

    fun duration(index: Int): Long = durations[index]

    fun decode(index: Int): ImageBitmap {
        val bitmap = Bitmap()
        bitmap.allocN32Pixels(codec.width, codec.height)
        codec.readPixels(bitmap, index)
        bitmap.setImmutable()
        return bitmap.asComposeImageBitmap()
    }

    override fun close() {
        codec.close()
        data.close()
    }
}
