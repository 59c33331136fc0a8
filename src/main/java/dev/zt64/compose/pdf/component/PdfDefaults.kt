/*
 * Supplies default page spacings and a composable that shows one page of a PdfState. The
 * composable keeps a load state and a bitmap in remembered state, starts a render in a keyed
 * effect, and shows a loading box, an error box or the rendered image depending on the state the
 * render left. Page size is read from the state during composition, so the placeholders can be
 * sized before any bitmap exists.
 */
package dev.zt64.compose.pdf.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import dev.zt64.compose.pdf.PdfLoadState
import dev.zt64.compose.pdf.PdfState

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

public object PdfDefaults {
    /**
     * Default spacing between pages in horizontal scroll
     */
    public val PageHorizontalSpacing: Dp = 16.dp

    /**
     * Default spacing between pages in vertical scroll
     */
    public val PageVerticalSpacing: Dp = 16.dp

    /**
     * Shows the page at index from state. The indicators are centered in a box the size of the
     * page, while the loaded bitmap is scaled with contentScale.
     */
    @Composable
    public fun PdfPage(
        state: PdfState,
        index: Int,
        modifier: Modifier = Modifier,
        loadingIndicator: @Composable () -> Unit = { CircularProgressIndicator() },
        errorIndicator: @Composable () -> Unit = { Text("Failed to load page") },
        contentScale: ContentScale = ContentScale.FillWidth
    ) {
        // Remembered without keys, so both values survive a change of state or index; the effect
        // resets the load state itself.
        var pageLoadState by remember { mutableStateOf<PdfLoadState>(PdfLoadState.Loading) }
        var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }

        // Render the page whenever the state or page index changes; the effect's restart cancels
        // the previous render.
        LaunchedEffect(state, index) {
            launch {
                pageLoadState = PdfLoadState.Loading
                try {
                    // If loadPage throws, bitmap keeps its previous value and only the load state
                    // changes.
                    bitmap = state.loadPage(index)
                    pageLoadState = PdfLoadState.Loaded
                } catch (e: Exception) {
                    // A cancelled render leaves the state to the render that replaced it.
                    ensureActive()
                    pageLoadState = PdfLoadState.Error(e)
                }
            }
        }

        val intSize = state.getPageSize(index)
        val density = LocalDensity.current
        // Converts the pixel size to dp; for example, 1200 by 1600 px at density 2 gives 600 by
        // 800 dp.
        val pageSize = with(density) { DpSize(intSize.width.toDp(), intSize.height.toDp()) }

        // Error is matched by type because it carries the exception; Loading and Loaded are
        // matched by equality.
        when (pageLoadState) {
            is PdfLoadState.Error -> {
                Box(modifier.size(pageSize), Alignment.Center) {
                    errorIndicator()
                }
            }
            PdfLoadState.Loading -> {
                Box(modifier.size(pageSize), Alignment.Center) {
                    loadingIndicator()
                }
            }
            // Width is capped at 600 dp, unlike the placeholders, which take the page's full
            // converted size.
            PdfLoadState.Loaded -> {
                // Reached only after loadPage returned and assigned bitmap, so checkNotNull
                // holds here.
                Image(
                    bitmap = checkNotNull(bitmap),
                    contentDescription = "Page $index",
                    modifier = modifier.widthIn(max = 600.dp).fillMaxSize(),
                    contentScale = contentScale
                )
            }
        }
    }
}
