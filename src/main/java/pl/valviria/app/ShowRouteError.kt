/*
 * Shows a failed route publication to the user as a long toast.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

fun showRouteError(context: Context, e: Exception) {
    // A null exception message appears as the text "null" in the toast.
    Toast.makeText(context, "Błąd publikacji: ${e.message}", Toast.LENGTH_LONG).show()
}
