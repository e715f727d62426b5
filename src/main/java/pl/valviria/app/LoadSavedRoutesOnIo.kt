/*
 * Reads the route list stored as a JSON array under "routes_list" in the private "kbpl_routes"
 * preferences. It rebuilds each route with its track points and replaces the contents of the
 * observable route list. Parsing runs on the IO dispatcher, while the list is changed only on the
 * Main dispatcher. It reads the format that saveRoutesToPrefs writes.
 */
package pl.valviria.app

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

import pl.valviria.app.MainActivity.SavedRoute

suspend fun loadSavedRoutesOnIo(context: Context, savedRoutes: SnapshotStateList<SavedRoute>) {
    withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("kbpl_routes", Context.MODE_PRIVATE)
        try {
            // A missing key yields an empty array, so on a first run the loop adds nothing and the
            // list ends up cleared.
            val jsonString = prefs.getString("routes_list", "[]") ?: "[]"
            val arr = JSONArray(jsonString)
            val loadedRoutes = mutableListOf<SavedRoute>()

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val pointsList = mutableListOf<Pair<Double, Double>>()
                // A route with no "points" array gets an empty track.
                val pointsArr = obj.optJSONArray("points") ?: JSONArray()
                for (j in 0 until pointsArr.length()) {
                    val pointObj = pointsArr.getJSONObject(j)
                    val lat = pointObj.optDouble("lat", 0.0)
                    // Longitude is read from "lng", or from "lon" when "lng" is absent
                    val lon = if (pointObj.has("lng")) pointObj.optDouble("lng") else pointObj.optDouble("lon", 0.0)
                    // A point with a zero latitude or longitude is dropped, so a point at 0.0,
                    // 12.5 is skipped.
                    if (lat != 0.0 && lon != 0.0) {
                        pointsList.add(lat to lon)
                    }
                }
                // Required fields use getters that throw when the field is missing or has the
                // wrong type; optional fields fall back to defaults.
                loadedRoutes.add(
                    SavedRoute(
                        id = obj.getString("id"),
                        date = obj.getString("date"),
                        distanceKm = obj.getDouble("distanceKm"),
                        maxSpeedKmh = obj.getDouble("maxSpeedKmh"),
                        avgSpeedKmh = obj.getDouble("avgSpeedKmh"),
                        movingTimeSec = obj.getLong("movingTimeSec"),
                        terrain = obj.getString("terrain"),
                        gpxFileName = obj.optString("gpxFileName", ""),
                        points = pointsList,
                        isImported = obj.optBoolean("isImported", false),
                        isPublished = obj.optBoolean("isPublished", false),
                        kite = obj.optString("kite", "")
                    )
                )
            }
            // The clear and the add run together on Main only after the whole array has parsed, so
            // observers never see a half-built list.
            withContext(Dispatchers.Main) {
                savedRoutes.clear()
                savedRoutes.addAll(loadedRoutes)
            }
        } catch (e: Exception) {
            // Any parse error abandons the whole load and leaves savedRoutes unchanged.
            e.printStackTrace()
        }
    }
}
