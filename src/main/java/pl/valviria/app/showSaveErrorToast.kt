/*
 * Shows a short save-error toast that includes the HTTP status code of the given connection.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import java.net.HttpURLConnection

private suspend fun showSaveErrorToast(
    context: Context,
    conn: HttpURLConnection
) {
    Toast.makeText(
        context,
        "Błąd zapisu (Kod: ${conn.responseCode})",
        Toast.LENGTH_SHORT
    ).show()
}
