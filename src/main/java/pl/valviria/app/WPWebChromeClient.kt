/*
 * Connects a WebView file-input request to the supplied activity-result launcher. It first stores
 * the WebView's callback in shared Compose state, then launches a picker intent. If the launch
 * throws, it clears that state and returns false.
 */
package pl.valviria.app

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Dostosowane akcje przeglądarki, na przykład obsługa okienka dialogowego wyboru pliku dla <input type="file">
 */
internal class WPWebChromeClient(
    private val filePickerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    private val filePathCallback: androidx.compose.runtime.MutableState<android.webkit.ValueCallback<Array<Uri>>?>
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallbackParam: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // An earlier callback that is still pending gets null first. WebView expects every
        // callback to be answered, and an unanswered one can block later file chooser requests.
        filePathCallback.value?.onReceiveValue(null)
        filePathCallback.value = filePathCallbackParam

        // If WebView gives no chooser params, this falls back to a generic openable picker for any
        // type.
        val intent = fileChooserParams?.createIntent() ?: run {
            val i = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
            i.type = "*/*"
            i.addCategory(android.content.Intent.CATEGORY_OPENABLE)
            i
        }

        return try {
            filePickerLauncher.launch(intent)
            true
        } catch (e: Exception) {
            // Returning false signals that this callback will not be invoked.
            filePathCallback.value = null
            false
        }
    }
}
