/*
 * Serializes every route, including its track points, into one JSON array. It stores the array
 * under "routes_list" in the private "kbpl_routes" preferences, where loadSavedRoutesOnIo reads
 * it. Each call overwrites the whole stored list.
 */
package pl.valviria.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

import pl.valviria.app.MainActivity.SavedRoute

fun saveRoutesToPrefs(context: Context, routesCopy: List<SavedRoute>) {
    val prefs = context.getSharedPreferences("kbpl_routes", Context.MODE_PRIVATE)
    val arr = JSONArray()
    for (r in routesCopy) {
        val obj = JSONObject().apply {
            put("id", r.id)
            put("date", r.date)
            put("distanceKm", r.distanceKm)
            put("maxSpeedKmh", r.maxSpeedKmh)
            put("avgSpeedKmh", r.avgSpeedKmh)
            put("movingTimeSec", r.movingTimeSec)
            put("terrain", r.terrain)
            put("gpxFileName", r.gpxFileName)
            put("isImported", r.isImported)
            put("isPublished", r.isPublished)
            put("kite", r.kite)
            val ptsArr = JSONArray()
            for (p in r.points) {
                // Points are written with the "lng" key, which the loader checks before "lon".
                val pObj = JSONObject().apply { put("lat", p.first); put("lng", p.second) }
                ptsArr.put(pObj)
            }
            put("points", ptsArr)
        }
        arr.put(obj)
    }
    // apply() writes asynchronously without blocking the caller.
    prefs.edit().putString("routes_list", arr.toString()).apply()
}
