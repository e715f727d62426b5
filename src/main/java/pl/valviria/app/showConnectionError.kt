/*
 * Shows a short toast saying the server connection failed.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

internal fun showConnectionError(context: Context) {
    Toast.makeText(context, "Błąd połączenia z serwerem", Toast.LENGTH_SHORT).show()
}
