/*
 * Wraps an icePDF Document for Compose. The internal constructor runs initBlock on a background
 * scope and reports Loading, then Loaded or Error, through loadState, setting pageCount before
 * Loaded. pages waits for Loaded and then emits one entry per page index. loadPage and getPageSize
 * read the document, so they need Loaded first. close cancels the shared scope and disposes the
 * document if one was set.
 */
package dev.zt64.compose.pdf

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntSize
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.icepdf.core.pobjects.Document
import org.icepdf.core.pobjects.Page
import org.icepdf.core.util.GraphicsRenderingHints

@Stable
public class PdfState() : AutoCloseable {
    @Volatile
    private lateinit var document: Document
    /**
     * Under the SupervisorJob, one failing child, such as a single page render, does not cancel
     * the load or the other renders.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _loadState = MutableStateFlow<PdfLoadState>(PdfLoadState.Loading)
    public val loadState: StateFlow<PdfLoadState> = _loadState.asStateFlow()

    public var pageCount: Int by mutableIntStateOf(0)
        private set

    public val pages: Flow<PdfPage> = channelFlow {
        val job = coroutineScope.launch {
            // collectLatest restarts on each new state, so every switch to Loaded emits the pages
            // again.
            loadState.collectLatest { state ->
                if (state == PdfLoadState.Loaded) {
                    // With pageCount 3, this sends PdfPage(0, 0), PdfPage(1, 1) and PdfPage(2, 2).
                    repeat(pageCount) { i ->
                        send(PdfPage(i, i))
                    }
                }
            }
        }

        // Cancelling the job when the collector stops ends the loadState collection inside the
        // shared scope.
        awaitClose { job.cancel() }
    }

    @PublishedApi
    internal constructor(initBlock: suspend () -> Document) : this() {
        coroutineScope.launch {
            try {
                _loadState.emit(PdfLoadState.Loading)

                // document is lateinit and set only here on success; loadPage and getPageSize
                // before Loaded throw.
                document = initBlock()
                // A close() that ran while the document was opening could not dispose it.
                if (!isActive) {
                    document.dispose()
                    return@launch
                }
                pageCount = document.numberOfPages

                _loadState.emit(PdfLoadState.Loaded)
            } catch (e: Exception) {
                _loadState.emit(PdfLoadState.Error(e))
            }
        }
    }

    public suspend fun loadPage(index: Int, zoom: Float = 1f): ImageBitmap {
        // The render runs on Dispatchers.Default as a child of the scope's job, so close() also
        // cancels renders still in progress.
        return withContext(coroutineScope.coroutineContext) {
            val image = document.getPageImage(
                index,
                GraphicsRenderingHints.SCREEN,
                Page.BOUNDARY_CROPBOX,
                0f,
                zoom
            ) as BufferedImage
            val bmp = image.toComposeImageBitmap()
            // The Compose bitmap already holds the pixels, so flushing afterwards frees the AWT
            // image's resources.
            image.flush()
            bmp
        }
    }

    public fun getPageSize(index: Int): IntSize {
        // The dimension is taken at rotation 0 and truncated, so 612.5 points becomes a width of
        // 612.
        val size = document.getPageDimension(index, 0f)
        return IntSize(
            width = size.width.toInt(),
            height = size.height.toInt(),
        )
    }

    override fun close() {
        coroutineScope.cancel()
        // If close() runs before initBlock returns, document is still unset; the isActive check in
        // the constructor then disposes it.
        if (::document.isInitialized) document.dispose()
    }
}
