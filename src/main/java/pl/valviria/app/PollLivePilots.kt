/*
 * Polls the live-pilots endpoint every three seconds while the coroutine is active, turning each
 * JSON entry and its GPS track into a LivePilotModel. Network and parsing run on the IO
 * dispatcher. The finished list goes to refreshLivePilots on the main thread, while any exception
 * only passes isFetching to clearFetchingFlag. A failed round never ends the loop.
 */
package pl.valviria.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun CoroutineScope.pollLivePilots(
    userSession: MainActivity.UserSession,
    livePilots: MutableState<List<MainActivity.LivePilotModel>>,
    isFetching: MutableState<Boolean>
) {
    // isActive is checked once per round, so cancellation lands between requests or during the
    // delay.
    while (isActive) {
        withContext(Dispatchers.IO) {
            try {
                // The user number is URL-encoded so characters such as spaces or & cannot break
                // the query string.
                val encodedUser = Uri.encode(userSession.numerPl)
                val urlApi = URL("https://pilots.example/wp-json/kbpl/v1/live-pilots?user=$encodedUser")
                val connApi = urlApi.openConnection() as HttpURLConnection
                connApi.requestMethod = "GET"
                connApi.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)")
                connApi.setRequestProperty("Accept", "application/json")
                connApi.connectTimeout = 5000
                connApi.readTimeout = 5000
                
                val responseCodeApi = connApi.responseCode
                
                // A non-200 reply skips parsing and leaves livePilots as they were until the next
                // round.
                if (responseCodeApi == 200) {
                    val readerApi = BufferedReader(InputStreamReader(connApi.inputStream, "UTF-8"))
                    val responseApi = readerApi.use { it.readText() }
                    
                    val jsonArray = JSONArray(responseApi)
                    val fetched = mutableListOf<MainActivity.LivePilotModel>()
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        
                        // Parsowanie śladu GPS
                        val pointsArr = obj.optJSONArray("points") ?: JSONArray()
                        val pointsList = mutableListOf<Pair<Double, Double>>()
                        // A pilot without points gets an empty track, but a point missing lat or
                        // lon throws and aborts the whole round.
                        for (j in 0 until pointsArr.length()) {
                            val ptObj = pointsArr.getJSONObject(j)
                            pointsList.add(Pair(ptObj.getDouble("lat"), ptObj.getDouble("lon")))
                        }

                        // Missing fields fall back to defaults, so an entry with no numer_pl
                        // becomes "GOŚĆ" and one with no position sits at 0.0, 0.0.
                        fetched.add(MainActivity.LivePilotModel(
                            numerPl = obj.optString("numer_pl", "GOŚĆ"),
                            name = obj.optString("name", "Pilot"),
                            lat = obj.optDouble("lat", 0.0),
                            lon = obj.optDouble("lon", 0.0),
                            speed = obj.optDouble("speed_kmh", 0.0),
                            age = obj.optInt("last_update_sec", 0),
                            vmax = obj.optDouble("vmax", 0.0),
                            distanceKm = obj.optDouble("distance", 0.0),
                            points = pointsList,
                            kiteInfo = obj.optString("kite", "")
                        ))
                    }
                    // The list is handed over only after the whole array parses, so the UI never
                    // gets a partial list.
                    withContext(Dispatchers.Main) {
                        refreshLivePilots(fetched, livePilots, isFetching)
                    }
                }
                connApi.disconnect()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    clearFetchingFlag(isFetching)
                }
            }
        }
        // The pause follows each attempt, successful or not, so requests never overlap.
        delay(3000)
    }
}
