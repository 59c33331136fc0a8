package dev.zt64.compose.pdf

/**
 * A page of a loaded PDF document, as sent by [PdfState.pages].
 *
 * @property index The page's zero-based index in the document.
 * @property key A stable key for the page, such as for a lazy list item.
 */
public data class PdfPage(public val index: Int, public val key: Int)
