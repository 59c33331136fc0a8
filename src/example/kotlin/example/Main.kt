/*
 * Opens the one PDF named on the command line in a desktop window and lists its pages in a
 * scrolling column. The load state flow picks what is shown: loading text, the error, or the page
 * list. The page list grows as the pages flow sends each page.
 */
package example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File
import java.net.URI

import dev.zt64.compose.pdf.PdfLoadState
import dev.zt64.compose.pdf.PdfPage
import dev.zt64.compose.pdf.component.PdfDefaults
import dev.zt64.compose.pdf.rememberPdfState

/**
 * Shows every page of the PDF named by the first argument: a URI with a scheme (`file:`, `http:`)
 * or else a file path.
 */
public fun main(args: Array<String>): Unit = application {
    // single() throws unless there is exactly one argument.
    val name = args.single()
    Window(onCloseRequest = ::exitApplication, title = name) {
        val state = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(name)) {
            rememberPdfState(URI(name))
        } else {
            rememberPdfState(File(name))
        }
        val loadState by state.loadState.collectAsState()

        when (val current = loadState) {
            PdfLoadState.Loading -> Text("Loading…")
            is PdfLoadState.Error -> Text("Error: ${current.exception}")
            PdfLoadState.Loaded -> {
                // produceState restarts when state changes, and appends each sent page, so items
                // appear one at a time.
                val pages by produceState(emptyList<PdfPage>(), state) {
                    state.pages.collect { value = value + it }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(PdfDefaults.PageVerticalSpacing)) {
                    items(pages, key = { it.key }) { page -> PdfDefaults.PdfPage(state, page.index) }
                }
            }
        }
    }
}
