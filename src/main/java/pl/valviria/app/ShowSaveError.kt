/*
 * Shows a brief toast saying the save failed, with the connection's HTTP status code (-1 if none
 * can be read).
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import java.net.HttpURLConnection

fun showSaveError(context: Context, conn: HttpURLConnection) {
    Toast.makeText(context, "Błąd zapisu (Kod: ${conn.responseCode})", Toast.LENGTH_SHORT).show()
}
