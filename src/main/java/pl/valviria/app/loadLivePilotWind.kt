/*
 * Fetches the current wind speed at a live pilot's position from the Open-Meteo forecast API and
 * passes it to applyPilotWind on the main thread. Nothing is updated on a non-200 response or on
 * any exception.
 */
package pl.valviria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.views.overlay.Marker
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

suspend fun loadLivePilotWind(
    pilot:         MainActivity.LivePilotModel,
    windMap:       MutableMap<String, Double>,
    clickedMarker: Marker?
) {
    try {
        val weatherUrl = URL(
            "https://api.open-meteo.com/v1/forecast" +
                "?latitude=${pilot.lat}&longitude=${pilot.lon}" +
                "&current_weather=true&windspeed_unit=ms"
        )
        val conn = weatherUrl.openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        // Any status other than 200 skips the update, and windMap keeps its previous value.
        if (conn.responseCode == 200) {
            val json    = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
            // windspeed is in metres per second because the query sets windspeed_unit=ms.
            val windSpeedMs = json.getJSONObject("current_weather").getDouble("windspeed")
            // windMap and the clicked marker are only touched on the main thread.
            withContext(Dispatchers.Main) {
                applyPilotWind(windMap, pilot, windSpeedMs, clickedMarker)
            }
        }
        conn.disconnect()
    } catch (e: Exception) {
        // Błąd sieci lub odpowiedzi — wiatr nie jest aktualizowany
    }
}
