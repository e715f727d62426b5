/*
 * Loads the pilot list once and then keeps the set of live pilots current, for logged-in users
 * only. When the global list is empty, it fetches all pilots, fills the local list and clears the
 * loading flag. After that it polls the live pilots every 6 seconds until the coroutine is
 * cancelled. Network calls run on the IO dispatcher, and all state writes switch to Main.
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
import pl.valviria.app.MainActivity.LivePilotModel
import pl.valviria.app.MainActivity.PilotModel
import pl.valviria.app.MainActivity.UserSession

suspend fun CoroutineScope.pilotsLoopEffect(
    isGuest: Boolean,
    globalPilotsList: List<PilotModel>,
    isLoadingLocal: MutableState<Boolean>,
    localPilotsList: MutableState<List<PilotModel>>,
    userSession: UserSession,
    livePilots: MutableState<List<LivePilotModel>>
) {
    // Listę pilotów pobieramy tylko dla zalogowanych, gdy globalna lista jest pusta.
    if (!isGuest && globalPilotsList.isEmpty()) {
        // The flag is set before the IO switch so the UI shows loading while the request runs, and
        // every branch below resets it.
        isLoadingLocal.value = true
        withContext(Dispatchers.IO) {
            try {
                val url = URL("https://pilots.example/wp-json/app/v1/pilots")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)")
                conn.setRequestProperty("Accept", "application/json")
                conn.connectTimeout = 8000; conn.readTimeout = 8000

                if (conn.responseCode == 200) {
                    // The whole body is parsed as a JSON array, so a body that is not an array
                    // throws and ends in the catch with the old list kept.
                    val res = conn.inputStream.bufferedReader().readText()
                    val arrayJson = JSONArray(res)
                    val fetchedData = mutableListOf<PilotModel>()

                    for (i in 0 until arrayJson.length()) {
                        val obj = arrayJson.getJSONObject(i)
                        // Missing keys fall back to defaults, and "link" falls back to
                        // "profile_url" and then to an empty string; for example {"id":5} gives
                        // PilotModel(5, "Pilot", "", "", "", false, false, "", false).
                        fetchedData.add(
                            PilotModel(
                                obj.optInt("id", 0),
                                obj.optString("name", "Pilot"),
                                obj.optString("numer_pl", ""),
                                obj.optString("avatar", ""),
                                obj.optString("link", obj.optString("profile_url", "")),
                                obj.optBoolean("app_active", false),
                                obj.optBoolean("has_garage", false),
                                obj.optString("nick", ""),
                                obj.optBoolean("use_only_nick", false)
                            )
                        )
                    }
                    // The list is assigned before the flag is cleared, so the UI never sees
                    // loading end with the old list still in place.
                    withContext(Dispatchers.Main) {
                        localPilotsList.value = fetchedData
                        isLoadingLocal.value = false
                    }
                } else {
                    // Any other status also ends the loading and keeps the previous local list.
                    withContext(Dispatchers.Main) { isLoadingLocal.value = false }
                }
            } catch (ex: Exception) {
                // Any failure, such as a timeout or a parse error, only clears the loading flag.
                withContext(Dispatchers.Main) { isLoadingLocal.value = false }
            }
        }
    }

    // Co 6 s odświeża listę pilotów aktualnie na żywo.
    while (isActive && !isGuest) {
        withContext(Dispatchers.IO) {
            try {
                val myNr = userSession.numerPl
                // Uri.encode escapes the user's number so characters such as spaces or & cannot
                // break the query string.
                val url = URL("https://pilots.example/wp-json/app/v1/live-pilots?user=${Uri.encode(myNr)}")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"; conn.connectTimeout = 4000
                if (conn.responseCode == 200) {
                    val res = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                    val arrayJson = JSONArray(res)
                    val fetchedLivePilots = mutableListOf<LivePilotModel>()
                    for (i in 0 until arrayJson.length()) {
                        // Only numer_pl is read, and the other fields get fixed empty or zero
                        // values.
                        fetchedLivePilots.add(
                            LivePilotModel(arrayJson.getJSONObject(i).optString("numer_pl", ""), "", 0.0, 0.0, 0.0, 0)
                        )
                    }
                    // The whole list is replaced on each poll, so pilots missing from the latest
                    // response drop out, while a non-200 reply leaves the previous list.
                    withContext(Dispatchers.Main) { livePilots.value = fetchedLivePilots }
                }
                conn.disconnect()
            } catch (e: Exception) { }
        }
        // The wait starts after the request finishes, so polls are 6 s plus the request time
        // apart.
        delay(6000)
    }
}
