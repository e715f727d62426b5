/*
 * Loads the pilot registry and, for most users, the user's garage from two HTTP endpoints. Network
 * work runs on the caller's context. Results are handed to the Main dispatcher through
 * applyFetchedPilots, resolveProfileUrl and applyGarageData, which write the shared Compose
 * states. The pilot list is published only after the whole array is parsed. The user's own profile
 * link is resolved during the loop. The garage request runs afterwards, whether or not the pilot
 * request succeeded.
 */
package pl.valviria.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadProfileData(
    user: MainActivity.UserSession,
    isObserver: Boolean,
    isUnaffiliated: Boolean,
    resolvedProfileUrl: MutableState<String>,
    pilotsListState: MutableState<List<MainActivity.PilotModel>>,
    garageKites: MutableState<String>,
    garageImagesBase64: MutableState<List<String>>,
    isGarageLoaded: MutableState<Boolean>
) {
    // Any exception in the pilot fetch is swallowed, so the state keeps its old list and the
    // garage request below still runs.
    try {
        val url = URL("https://registry.example/wp-json/registry/v1/pilots")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Any non-200 response skips parsing but still reaches disconnect.
        if (conn.responseCode == 200) {
            val arr = JSONArray(BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() })
            val fetchedPilots = ArrayList<MainActivity.PilotModel>()
            var pilotNumer = ""
            var pNick = ""
            var pUseOnly = false
            // Keeps only digits, e.g. "PL-0123" becomes "0123".
            val cleanMineId = user.numerPl.replace("[^0-9]".toRegex(), "")
            
            var parseSuccess = true
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                try {
                    pilotNumer = p.optString("numer_pl", "")
                    pNick = p.optString("nick", "")
                    pUseOnly = p.optBoolean("use_only_nick", false)
                } catch (e: Exception) {
                    // Stops the loop, and the partly built list is never published.
                    parseSuccess = false
                    break
                }

                val pilot = MainActivity.PilotModel(
                    id = p.optInt("id", 0),
                    name = p.optString("name", "Pilot"),
                    numer = pilotNumer,
                    avatar = p.optString("avatar", ""),
                    link = p.optString("link", p.optString("profile_url", "")),
                    isAppUser = p.optBoolean("app_active", false),
                    hasGarage = p.optBoolean("has_garage", false),
                    nick = pNick,
                    useOnlyNick = pUseOnly
                )
                fetchedPilots.add(pilot)
                
                // A pilot's own entry is matched by the digits of the number only; other roles compare the raw number
                val isMe = if (user.role == MainActivity.UserRole.PILOT && cleanMineId.isNotEmpty()) {
                    // E.g. "pl 0123" and "PL-0123" both reduce to "0123" and match.
                    pilotNumer.replace("[^0-9]".toRegex(), "") == cleanMineId
                } else {
                    // Used for non-pilot roles, or when the user's number has no digits.
                    pilotNumer.equals(user.numerPl, ignoreCase = true)
                }
                if (isMe) {
                    val link = p.optString("link", p.optString("profile_url", ""))
                    // Runs once per matching entry, so the last matching non-blank link ends in
                    // the state.
                    withContext(Dispatchers.Main) {
                        resolveProfileUrl(link, resolvedProfileUrl)
                    }
                }
            }
            
            // Publishes the whole list in one assignment, never a partial one.
            if (parseSuccess) {
                withContext(Dispatchers.Main) {
                    applyFetchedPilots(fetchedPilots, pilotsListState)
                }
            }
        }
        conn.disconnect()
    } catch (e: Exception) {}

    // Observers and unaffiliated users get no garage request, so isGarageLoaded stays untouched.
    if (!isObserver && !isUnaffiliated) {
        // Failures here are swallowed too; the garage state is then left unchanged.
        try {
            // Encodes the number so spaces or symbols are safe in the query string.
            val encodedNumer = Uri.encode(user.numerPl)
            val gUrl = URL("https://registry.example/wp-json/registry/v1/garage?numer_pl=$encodedNumer")
            val gConn = gUrl.openConnection() as HttpURLConnection
            if (gConn.responseCode == 200) {
                val res = BufferedReader(InputStreamReader(gConn.inputStream)).use { it.readText() }
                val gJson = JSONObject(res)
                // A missing "images" field gives an empty list, and the garage is still marked
                // loaded.
                val imgs = gJson.optJSONArray("images") ?: JSONArray()
                val loadedImgs = ArrayList<String>()
                for (j in 0 until imgs.length()) loadedImgs.add(imgs.getString(j))
                withContext(Dispatchers.Main) {
                    applyGarageData(gJson, loadedImgs, garageKites, garageImagesBase64, isGarageLoaded)
                }
            }
            gConn.disconnect()
        } catch (e: Exception) {}
    }
}
