/*
 * Steers WebView navigation and adds behaviour to every loaded page. A tapped link is checked in
 * this order: image file URLs go to the shared fullscreen-image state, the club host and its
 * subdomains load in place, and anything else goes to an external app. After each load, injected
 * JavaScript fills a form with the given name and number and sends image taps to the native
 * bridge.
 */
package pl.valviria.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Dostosowane zachowania WebView: linki do obrazów otwiera na pełnym ekranie,
 * obce linki przekazuje do zewnętrznej aplikacji, a po załadowaniu strony
 * uzupełnia formularz i wstrzykuje przechwytywanie kliknięć w obrazy.
 */
internal class WPWebViewClient(
    private val fullscreenImageUrl: androidx.compose.runtime.MutableState<String?>,
    private val autoFillName: String?,
    private val autoFillNumer: String?
) : WebViewClient() {
    /**
     * Returning true cancels the WebView load and false lets it go on. Because the image check
     * comes first, an image on the club's own host still opens fullscreen.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val requestUrl = request?.url?.toString() ?: ""
        val lowerUrl = requestUrl.lowercase()

        val isImage = lowerUrl.endsWith(".jpg") ||
                lowerUrl.endsWith(".jpeg") ||
                lowerUrl.endsWith(".png") ||
                lowerUrl.endsWith(".webp") ||
                lowerUrl.endsWith(".gif")

        if (isImage) {
            fullscreenImageUrl.value = requestUrl
            return true
        }

        // Only the club's own host and its subdomains stay inside the WebView; the domain appearing
        // elsewhere in the URL does not count.
        val host = request?.url?.host?.lowercase() ?: ""
        // For example, blog.wingsite.example stays inside, while mywingsite.example fails both
        // tests because the leading dot is required.
        if (host == "wingsite.example" || host.endsWith(".wingsite.example")) {
            return false
        }

        // If no installed app can handle the URI, startActivity throws, the catch returns false
        // and WebView loads the link itself.
        return try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(requestUrl))
            view?.context?.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun escapeForJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * This runs after every page load, so both scripts are injected again on each navigation. The
     * interceptor guards itself with a window flag; the form script has no such guard.
     */
    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
        super.onPageFinished(view, loadedUrl)

        val safeName = autoFillName ?: ""
        val safeNumer = autoFillNumer ?: ""

        // The form script is injected only when at least one value is non-blank, and null counts
        // as empty.
        if (safeName.isNotBlank() || safeNumer.isNotBlank()) {
            // The values are spliced into single-quoted JS literals, so they must be escaped:
            // O'Neil becomes O\'Neil instead of ending the string.
            val jsName = escapeForJs(safeName)
            val jsNumer = escapeForJs(safeNumer)
            // Polls every 400 ms for up to 15 attempts (about 6 s), since the form may appear
            // after the page reports finished. It stops early once both the name input and the
            // select are found. The name is written only when it differs, so later passes fire no
            // extra events. The select takes the first option whose value or text equals or
            // contains the number, ignoring case, so 12 also matches SP-123.
            val jsFormCode = """
                (function() {
                    var attempts = 0;
                    var maxAttempts = 15;
                    var timer = setInterval(function() {
                        attempts++;
                        var nameDone = false;
                        var selectDone = false;

                        var nameInput = document.querySelector('input[name="name-1"]') || 
                                        document.querySelector('input[name*="name-1"]') || 
                                        document.querySelector('input[id*="name-1"]');
                        if (nameInput) {
                            if ('$jsName' !== '' && nameInput.value !== '$jsName') {
                                nameInput.value = '$jsName';
                                nameInput.dispatchEvent(new Event('input', { bubbles: true }));
                                nameInput.dispatchEvent(new Event('change', { bubbles: true }));
                            }
                            nameDone = true;
                        }

                        var selectElem = document.querySelector('select[name="select-1"]') || 
                                         document.querySelector('select[name*="select-1"]') || 
                                         document.querySelector('select[id*="select-1"]');
                        if (selectElem) {
                            if ('$jsNumer' !== '') {
                                var targetVal = '$jsNumer'.trim().toLowerCase();
                                for (var i = 0; i < selectElem.options.length; i++) {
                                    var optText = selectElem.options[i].text.trim().toLowerCase();
                                    var optVal = selectElem.options[i].value.trim().toLowerCase();
                                    if (optVal === targetVal || optText === targetVal || optVal.includes(targetVal) || optText.includes(targetVal)) {
                                        selectElem.selectedIndex = i;
                                        selectElem.value = selectElem.options[i].value;
                                        selectElem.dispatchEvent(new Event('change', { bubbles: true }));
                                        if (window.jQuery) {
                                            window.jQuery(selectElem).trigger('change');
                                        }
                                        break;
                                    }
                                }
                            }
                            selectDone = true;
                        }

                        if ((nameDone && selectDone) || attempts >= maxAttempts) {
                            clearInterval(timer);
                        }
                    }, 400);
                })();
            """.trimIndent()
            view?.evaluateJavascript(jsFormCode, null)
        }

        // Listens in the capture phase so it sees clicks before page handlers do. It skips Leaflet
        // markers and any image whose src mentions marker, leaflet or tile. A surrounding link to
        // an image file wins over the img src, and this regex also accepts a query string. Default
        // handling is stopped only when window.AndroidImageInterface exists.
        val jsImageInterceptor = """
            (function() {
                if (window.__imageInterceptorAdded) return;
                window.__imageInterceptorAdded = true;

                document.addEventListener('click', function(e) {
                    var target = e.target;
                    if (target && target.tagName === 'IMG') {
                        
                        // IGNORUJ PINEZKI Z MAPY ORAZ KAFELKI MAPY (SpotMapa fix)
                        if (target.classList && target.classList.contains('leaflet-marker-icon')) return;
                        if (target.src && (target.src.includes('marker') || target.src.includes('leaflet') || target.src.includes('tile'))) return;
                        
                        var src = target.getAttribute('src') || target.src;
                        var parentLink = target.closest('a');
                        if (parentLink && parentLink.href && parentLink.href.match(/\.(jpeg|jpg|gif|png|webp)($|\?)/i)) {
                            src = parentLink.href;
                        }
                        if (src && window.AndroidImageInterface) {
                            e.preventDefault();
                            e.stopPropagation();
                            window.AndroidImageInterface.openImage(src);
                        }
                    }
                }, true);
            })();
        """.trimIndent()
        // Injected on every page, even when no autofill values were given.
        view?.evaluateJavascript(jsImageInterceptor, null)
    }
}
