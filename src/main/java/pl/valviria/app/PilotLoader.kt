/*
 * Fetches the pilot list as a JSON array over HTTP on the IO dispatcher. Each object is mapped to
 * a PilotModel, with defaults for absent fields, and the whole list is then written to the shared
 * state on the Main dispatcher. A non-200 response or any exception leaves the state as it was.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL

suspend fun loadGlobalPilots(globalPilotsList: MutableState<List<MainActivity.PilotModel>>) {
    withContext(Dispatchers.IO) {
        try {
            val url = URL("https://pilot-hub.example/wp-json/app/v1/pilots")
            // The cast holds because HttpsURLConnection extends HttpURLConnection.
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Any status other than 200 skips parsing and keeps the previous list.
            if (conn.responseCode == 200) {
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                val jsonArray = JSONArray(jsonStr)
                val fetched = mutableListOf<MainActivity.PilotModel>()
                // getJSONObject throws on an element that is not an object, which aborts the whole
                // load. For example, an object holding only "id": 5 gives name "Pilot" and false
                // for every flag.
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)

                    // Zabezpieczone wczytywanie zmiennych z JSONa
                    fetched.add(
                        MainActivity.PilotModel(
                            id = obj.optInt("id", 0),
                            name = obj.optString("name", "Pilot"),
                            numer = obj.optString("numer_pl", ""),
                            avatar = obj.optString("avatar", ""),
                            link = obj.optString("link", obj.optString("profile_url", "")),
                            isAppUser = obj.optBoolean("app_active", false),
                            hasGarage = obj.optBoolean("has_garage", false),
                            nick = obj.optString("nick", ""),
                            useOnlyNick = obj.optBoolean("use_only_nick", false)
                        )
                    )
                }
                // The list is replaced as a whole on the main thread, so an empty array yields an
                // empty list.
                withContext(Dispatchers.Main) {
                    globalPilotsList.value = fetched
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Errors are only printed, and the caller returns normally without any signal.
            e.printStackTrace()
        }
    }
}
