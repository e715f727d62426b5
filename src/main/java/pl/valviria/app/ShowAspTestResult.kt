/*
 * Clears the ASP testing flag, then shows a success toast or one with the failing HTTP response
 * code.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun showAspTestResult(
    responseCode: Int,
    context: Context,
    isTestingAsp: MutableState<Boolean>,
) {
    isTestingAsp.value = false
    // Any 2xx code counts as success, so 204 succeeds while 302 shows its code.
    if (responseCode in 200..299) {
        Toast.makeText(context, "Wysłano test do opiekunów!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Błąd wysyłania (Kod: $responseCode)", Toast.LENGTH_SHORT).show()
    }
}
