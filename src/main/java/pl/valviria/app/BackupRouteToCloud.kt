/*
 * Sends one saved route to the club server as a single JSON POST and blocks the calling thread
 * until the response status arrives. The user's numerPl and the route's summary fields go into one
 * object, with the coordinates nested as a points array. Any failure is only printed, so the
 * caller gets no signal of success.
 */
package pl.valviria.app

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Synchronizuje nową trasę ze współrzędnymi na serwerze docelowym
 */
fun backupRouteToCloud(route: MainActivity.SavedRoute, userSession: MainActivity.UserSession) {
    try {
        val url = URL("https://buggy-club.example/wp-json/kbpl/v1/backup-route")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true

        // Each Pair becomes {lat: first, lng: second}, and the points keep the route's order.
        val pointsArray = JSONArray()
        route.points.forEach { pt ->
            pointsArray.put(
                JSONObject().apply {
                    put("lat", pt.first)
                    put("lng", pt.second)
                }
            )
        }

        val routeJson = JSONObject().apply {
            put("numer_pl", userSession.numerPl)
            put("id", route.id)
            put("date", route.date)
            put("distanceKm", route.distanceKm)
            put("maxSpeedKmh", route.maxSpeedKmh)
            put("avgSpeedKmh", route.avgSpeedKmh)
            put("movingTimeSec", route.movingTimeSec)
            put("terrain", route.terrain)
            put("gpxFileName", route.gpxFileName)
            put("points", pointsArray)
        }

        // The body is encoded as UTF-8 bytes to match the charset declared in the header, and use
        // closes the stream once written.
        conn.outputStream.use { it.write(routeJson.toString().toByteArray(Charsets.UTF_8)) }
        // The value is discarded, but reading it makes the exchange complete, and a 4xx or 5xx
        // status raises no exception here.
        conn.responseCode // Pobieranie statusu wysyłki

    } catch (e: Exception) {
        e.printStackTrace()
    }
}
