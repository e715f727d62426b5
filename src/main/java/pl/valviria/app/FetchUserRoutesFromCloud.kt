/*
 * Downloads a user's routes as a JSON array, rebuilds each as a SavedRoute and hands the whole
 * list to the callback on the main dispatcher. The request and parsing run in the caller's
 * context, since only the callback is switched. The callback runs only after an HTTP 200 and a
 * full parse; any failure is printed and the callback is not called.
 */
package pl.valviria.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Pobiera trasy użytkownika z serwera WP na telefon
 */
suspend fun fetchUserRoutesFromCloud(
    numerPl: String,
    onRoutesLoaded: (List<MainActivity.SavedRoute>) -> Unit
) {
    try {
        val url = URL("https://buggy-club.example/wp-json/kbpl/v1/user-routes?numer_pl=" + URLEncoder.encode(numerPl, "UTF-8"))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"

        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val responseStr = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val jsonArr = JSONArray(responseStr)

            val fetchedRoutes = mutableListOf<MainActivity.SavedRoute>()
            for (i in 0 until jsonArr.length()) {
                val obj = jsonArr.getJSONObject(i)
                // A route without a points array gets an empty point list instead of failing.
                val ptsArr = obj.optJSONArray("points") ?: JSONArray()
                val pts = mutableListOf<Pair<Double, Double>>()
                for (j in 0 until ptsArr.length()) {
                    val ptObj = ptsArr.getJSONObject(j)
                    val lat = ptObj.optDouble("lat", 0.0)
                    // Longitude is read from lng when present, otherwise from lon with 0.0 as
                    // default.
                    val lng = if (ptObj.has("lng")) ptObj.optDouble("lng") else ptObj.optDouble("lon", 0.0)
                    // Points with a zero coordinate are dropped, e.g. (52.1, 0.0) is skipped, as
                    // is any point lacking lat.
                    if (lat != 0.0 && lng != 0.0) {
                        pts.add(Pair(lat, lng))
                    }
                }
                // Missing fields fall back to defaults, and the id falls back to the current time
                // in milliseconds. isFavorite is always false, whatever the JSON holds.
                fetchedRoutes.add(
                    MainActivity.SavedRoute(
                        id = obj.optString("id", System.currentTimeMillis().toString()),
                        date = obj.optString("date", ""),
                        distanceKm = obj.optDouble("distanceKm", 0.0),
                        maxSpeedKmh = obj.optDouble("maxSpeedKmh", 0.0),
                        avgSpeedKmh = obj.optDouble("avgSpeedKmh", 0.0),
                        movingTimeSec = obj.optLong("movingTimeSec", 0L),
                        terrain = obj.optString("terrain", "Trawa | Łąka"),
                        gpxFileName = obj.optString("gpxFileName", ""),
                        points = pts,
                        isFavorite = false
                    )
                )
            }

            // Only the callback moves to the main thread, so it can safely touch UI state.
            withContext(Dispatchers.Main) {
                onRoutesLoaded(fetchedRoutes)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
