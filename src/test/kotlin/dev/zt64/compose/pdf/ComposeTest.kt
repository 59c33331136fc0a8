/*
 * Compose UI tests for how PdfState is remembered and closed, and for how the page composable
 * shows an image or an error. Each test changes composition through mutable state, then waits with
 * waitForIdle or waitUntil before asserting. It uses the twoPages, awaitLoad and assertClosed
 * helpers declared in PdfStateTest.kt of the same package.
 */
package dev.zt64.compose.pdf

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import dev.zt64.compose.pdf.component.PdfDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class ComposeTest {
    @Test
    fun remembersStatesAndClosesThemOnLeaving() = runComposeUiTest {
        var file by mutableStateOf(twoPages)
        var shown by mutableStateOf(true)
        val states = mutableListOf<PdfState>()
        setContent {
            if (shown) {
                // Every composition appends both remembered states, so the list also records
                // recompositions. The distinct count checks that a file and a URI never share a
                // state.
                states += rememberPdfState(file)
                states += rememberPdfState(file.toURI())
            }
        }
        waitForIdle()
        assertEquals(2, states.distinct().size)
        val (byFile, byUri) = states
        for (state in listOf(byFile, byUri)) assertEquals(PdfLoadState.Loaded, awaitLoad(state))

        // A new file opens a new document and closes the old one; the same URI keeps its state.
        file = twoPages.absoluteFile
        waitForIdle()
        // The last two entries come from the latest composition, in file-then-URI order.
        val current = states.takeLast(2)
        assertNotSame(byFile, current[0])
        assertSame(byUri, current[1])
        assertClosed(byFile)
        assertEquals(PdfLoadState.Loaded, awaitLoad(current[0]))

        // Leaving composition must close both states that were still remembered.
        shown = false
        waitForIdle()
        current.forEach(::assertClosed)
    }

    @Test
    fun showsThePageImageWithTheCallersModifier() = runComposeUiTest {
        val state = PdfState(twoPages)
        awaitLoad(state)
        setContent { PdfDefaults.PdfPage(state, 1, Modifier.testTag("page")) }
        // Rendering is asynchronous, so this polls until an image described as page 1 exists.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
        // The tag from the caller's modifier sits on the node with the description, so the
        // modifier reaches the image itself.
        onNodeWithTag("page").assertContentDescriptionEquals("Page 1")
    }

    @Test
    fun showsTheErrorIndicatorWhenRenderingFails() = runComposeUiTest {
        val state = PdfState(twoPages)
        awaitLoad(state)
        // Closing before composing makes rendering fail, which forces the error indicator.
        state.close()
        var shown by mutableStateOf(state)
        setContent { PdfDefaults.PdfPage(shown, 0) }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Failed to load page").fetchSemanticsNodes().isNotEmpty() }

        // Another state at the same index renders its page.
        shown = PdfState(twoPages).also(::awaitLoad)
        // Seeing page 0 shows that a new state at an unchanged index restarts rendering instead of
        // keeping the old error.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Page 0").fetchSemanticsNodes().isNotEmpty() }
    }
}
