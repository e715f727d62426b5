package pl.valviria.app

import android.content.Context

/**
 * Most JavaScript (Bridge), który pozwala wstrzykniętemu w WebView JS komunikować się z Androidem.
 * Udostępniana jako obiekt "AndroidImageInterface"; otwiera kliknięty obraz na pełnym ekranie.
 */
internal class WPWebViewImageBridge(
    private val ctx: Context,
    private val fullscreenImageUrl: androidx.compose.runtime.MutableState<String?>
) {
    /**
     * Called by page JavaScript on a WebView background thread, not the UI thread.
     */
    @android.webkit.JavascriptInterface
    fun openImage(imgUrl: String) {
        if (imgUrl.isNotBlank()) {
            (ctx as? android.app.Activity)?.runOnUiThread {
                fullscreenImageUrl.value = imgUrl
            }
        }
    }
}
