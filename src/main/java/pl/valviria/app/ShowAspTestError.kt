/*
 * Ends an ASP test that threw an exception: it clears the testing flag, then shows the exception's
 * message in a toast.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun showAspTestError(
    context: Context,
    e: Exception,
    isTestingAsp: MutableState<Boolean>,
) {
    isTestingAsp.value = false
    Toast.makeText(context, "Błąd sieci: ${e.message}", Toast.LENGTH_SHORT).show()
}
