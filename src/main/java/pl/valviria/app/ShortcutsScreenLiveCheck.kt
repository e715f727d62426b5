package pl.valviria.app

import android.net.Uri

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Odpytuje serwer o listę pilotów na żywo i ustawia someoneIsLive na to,
 * czy na liście jest ktoś inny niż bieżący użytkownik.
 * Wywoływane na wątku IO; błędy połączenia i parsowania są pomijane.
 */
internal suspend fun checkLivePilots(
    userSession: MainActivity.UserSession,
    someoneIsLive: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // The user id goes into the query string, so it is percent-encoded first; a raw value
        // containing '&' or spaces would break the URL.
        val encodedUser = Uri.encode(userSession.numerPl)
        val url = java.net.URL("https://wingsite.example/wp-json/live/v1/live-pilots?user=$encodedUser")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 3000

        if (conn.responseCode == 200) {
            val jsonStr = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            val jsonArray = org.json.JSONArray(jsonStr)
            var activeFound = false
            for (i in 0 until jsonArray.length()) {
                // Any entry whose numer_pl differs from the current user counts, including entries
                // with no numer_pl at all, since optString then returns an empty string.
                if (jsonArray.getJSONObject(i).optString("numer_pl") != userSession.numerPl) {
                    activeFound = true
                    break
                }
            }
            // The Compose state is written on the main thread; a non-200 response or any exception
            // leaves the previous value unchanged.
            withContext(Dispatchers.Main) {
                someoneIsLive.value = activeFound
            }
        }
        conn.disconnect()
    } catch (e: Exception) { /* blokujemy awarie */ }
}
