package dev.zt64.compose.pdf

/**
 * The state of loading a PDF document, or of rendering one of its pages.
 */
public sealed interface PdfLoadState {
    /**
     * The document or page is still loading.
     */
    public data object Loading : PdfLoadState

    /**
     * The document or page has loaded.
     */
    public data object Loaded : PdfLoadState

    /**
     * Loading failed.
     *
     * @property exception The exception that stopped loading.
     */
    public data class Error(public val exception: Exception) : PdfLoadState
}
