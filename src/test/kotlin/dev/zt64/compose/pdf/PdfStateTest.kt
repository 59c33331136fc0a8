/*
 * Tests PdfState loading from a file, a file URI and a local HTTP URL, and checks that failures
 * end in the Error state. They also cover the order in which pages are sent, bitmap sizes under
 * zoom, and closing. Each test first blocks on awaitLoad, because rendering and page queries need
 * a finished load. The helpers here are shared with the Compose tests in the same package.
 */
package dev.zt64.compose.pdf

import androidx.compose.ui.unit.IntSize
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The two-page test document: page 0 is 200 × 300 pt, page 1 is 100 × 50 pt. */
internal val twoPages = File("src/test/resources/two.pdf")

/** Waits until [state] leaves [PdfLoadState.Loading] and returns its new load state. */
internal fun awaitLoad(state: PdfState): PdfLoadState = runBlocking {
    // first suspends until a value other than Loading arrives. withTimeout throws after 30 s
    // rather than hang on a load that never finishes.
    withTimeout(30_000) { state.loadState.first { it != PdfLoadState.Loading } }
}

/** Asserts that [state] is closed: rendering a page fails. */
internal fun assertClosed(state: PdfState) {
    // loadPage suspends, so runBlocking bridges it into the assertion, and any exception type
    // counts.
    assertThrows(Exception::class.java) { runBlocking { state.loadPage(0) } }
}

class PdfStateTest {
    @Test
    fun opensFilesAndUrlsAndReportsErrors() {
        // Port 0 lets the system choose a free port, read back later through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/two.pdf") { exchange ->
            val bytes = twoPages.readBytes()
            // Giving the exact byte count sends a fixed-length response.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = URI("http://127.0.0.1:${server.address.port}/two.pdf")
            for (state in listOf(PdfState(twoPages), PdfState(twoPages.toURI()), PdfState(url))) {
                assertEquals(PdfLoadState.Loaded, awaitLoad(state))
                assertEquals(2, state.pageCount)
            }
        } finally {
            server.stop(0)
        }
        assertTrue(awaitLoad(PdfState(File("missing.pdf"))) is PdfLoadState.Error)
        // An opaque, relative file URI must end in Error rather than throw from the constructor.
        assertTrue(awaitLoad(PdfState(URI("file:two.pdf"))) is PdfLoadState.Error)
    }

    @Test
    fun sendsEachPageOnceInOrder() {
        val state = PdfState(twoPages)
        awaitLoad(state)
        val pages = mutableListOf<PdfPage>()
        // The flow may never complete, so collection stops after one second. toList fills the
        // given list, so pages that arrived before the timeout are kept.
        runBlocking { withTimeoutOrNull(1_000) { state.pages.toList(pages) } }
        assertEquals(listOf(PdfPage(0, 0), PdfPage(1, 1)), pages)
    }

    @Test
    fun rendersPagesAtTheirSizeTimesZoom() {
        val state = PdfState(twoPages)
        awaitLoad(state)
        runBlocking {
            val page = state.loadPage(0)
            assertEquals(IntSize(200, 300), IntSize(page.width, page.height))
            val zoomed = state.loadPage(1, zoom = 2f)
            // Page 1 is 100 × 50 pt, and zoom 2 doubles both sides to 200 × 100.
            assertEquals(IntSize(200, 100), IntSize(zoomed.width, zoomed.height))
        }
        // getPageSize reports the unzoomed size, one unit per point.
        assertEquals(listOf(IntSize(200, 300), IntSize(100, 50)), (0..1).map(state::getPageSize))
    }

    @Test
    fun closeStopsRendering() {
        val state = PdfState(twoPages)
        awaitLoad(state)
        state.close()
        assertClosed(state)
        // A document that failed to open closes as well.
        val failed = PdfState(File("missing.pdf"))
        awaitLoad(failed)
        // Closing a state whose load failed must return without throwing.
        failed.close()
    }
}
