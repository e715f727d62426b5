/*
 * Sends the user's kite list and base64 images as a JSON POST body to the garage endpoint, with
 * numerPl and pin from the session as credentials. A 200 response, any other code and a thrown
 * exception each produce a different toast on the main dispatcher. The isSavingGarage flag is then
 * cleared on the main dispatcher in every case.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveGarage(
    session: MainActivity.UserSession,
    garageKites: MutableState<String>,
    garageImagesBase64: MutableState<List<String>>,
    context: Context,
    isSavingGarage: MutableState<Boolean>,
) {
    try {
        val host = URL("https://api.example/wp-json/kbpl/v1/garage")
        (host.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            // Output must be enabled before outputStream can be used to send the request body.
            doOutput = true
        }.let { conn ->
            conn.outputStream.use { os ->
                val payload = JSONObject()
                payload.put("numer_pl", session.numerPl)
                payload.put("pin", session.pin)

                payload.put("kites", garageKites.value)
                val images = JSONArray()
                garageImagesBase64.value.forEach { images.put(it) }
                payload.put("images", images)

                // Kotlin's toByteArray encodes as UTF-8 by default.
                os.write(payload.toString().toByteArray())
            }

            // The response code is read here, off the main thread.
            if (conn.responseCode == 200) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Garaż zaktualizowany w bazie!", Toast.LENGTH_SHORT).show()
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Błąd zapisu garażu!", Toast.LENGTH_SHORT).show()
                }
            }
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Failures while opening the connection, writing the body or reading the response code all
        // land here and show the same network error.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Błąd sieci!", Toast.LENGTH_SHORT).show()
        }
    }
    withContext(Dispatchers.Main) {
        isSavingGarage.value = false
    }
}
