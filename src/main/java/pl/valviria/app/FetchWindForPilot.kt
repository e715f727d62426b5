/*
 * Queries Open-Meteo for current wind at the last location in metres per second, stores it under
 * myId and refreshes the marker's open info window. Any failure or non-200 reply leaves the map
 * unchanged.
 */
package pl.valviria.app

import android.location.Location
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.views.overlay.Marker

suspend fun fetchWindForPilot(
    lastLocation: Location,
    windMap: MutableMap<String, Double>,
    myId: String,
    clickedMarker: Marker
) {
    try {
        val weatherUrl = URL("https://api.open-meteo.com/v1/forecast?latitude=${lastLocation.latitude}&longitude=${lastLocation.longitude}&current_weather=true&windspeed_unit=ms")
        val weatherConn = weatherUrl.openConnection() as HttpURLConnection
        weatherConn.connectTimeout = 3000
        if (weatherConn.responseCode == 200) {
            val weatherResponse = BufferedReader(InputStreamReader(weatherConn.inputStream)).readText()
            val weatherJson = JSONObject(weatherResponse)
            // Speed is read from the current_weather object, and a missing key throws and is
            // swallowed below.
            val windSpeedMs = weatherJson.getJSONObject("current_weather").getDouble("windspeed")
            // The map and marker are touched on the main thread because the info window is a UI
            // view.
            withContext(Dispatchers.Main) {
                windMap[myId] = windSpeedMs
                if (clickedMarker.isInfoWindowShown) clickedMarker.showInfoWindow()
            }
        }
    } catch (e: Exception) {
        // Ignoruj błąd pobierania wiatru
    }
}
