package dev.zt64.compose.pdf

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import java.io.File
import java.net.URI
import org.icepdf.core.pobjects.Document

/**
 * Creates a [PdfState] for the PDF document in the given file.
 *
 * @param file The PDF file to display.
 */
public fun PdfState(file: File): PdfState = PdfState {
    Document().apply { setFile(file.absolutePath) }
}

/**
 * Creates a [PdfState] for the PDF document at the given URI.
 *
 * @param uri The URI of the PDF document to display.
 */
public fun PdfState(uri: URI): PdfState = PdfState {
    Document().apply {
        // Local files are opened by path, anything else through its URL
        if (uri.scheme == "file") {
            // File(uri) requires an absolute, hierarchical file URI and throws otherwise.
            setFile(File(uri).absolutePath)
        } else {
            setUrl(uri.toURL())
        }
    }
}

/**
 * Remember a [PdfState] in a Composable scope.
 *
 * @param file The PDF file to display.
 */
@Composable
public fun rememberPdfState(file: File): PdfState {
    // Only the path is saved, so restoring builds a fresh PdfState that reopens the file instead
    // of keeping the loaded document.
    val saver = listSaver<PdfState, String>(
        save = { listOf(file.absolutePath) },
        restore = { PdfState(File(it[0])) }
    )

    // Keying on file discards the saved state and opens a new document whenever a different file
    // is passed.
    val state = rememberSaveable(file, saver = saver) { PdfState(file) }

    // Closing on dispose releases the document when the state leaves composition or is replaced by
    // a new key.
    DisposableEffect(state) {
        onDispose {
            state.close()
        }
    }

    return state
}

/**
 * Remember a [PdfState] in a Composable scope.
 *
 * @param uri The URI of the PDF file to display.
 */
@Composable
public fun rememberPdfState(uri: URI): PdfState {
    // The URI is saved as its string form and parsed back with URI on restore.
    val saver = listSaver<PdfState, String>(
        save = { listOf(uri.toString()) },
        restore = { PdfState(URI(it[0])) }
    )

    val state = rememberSaveable(uri, saver = saver) { PdfState(uri) }

    DisposableEffect(state) {
        onDispose {
            state.close()
        }
    }

    return state
}
