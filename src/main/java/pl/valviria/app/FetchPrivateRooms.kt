package pl.valviria.app

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Blocking; callers run it on Dispatchers.IO. The rooms are the numbers of the pilots the user has
 * private messages with; on an error the previous list stays.
 */
fun fetchPrivateRooms(myNumer: String, rooms: MutableState<List<String>>) {
    try {
        val url = URL("https://buggy-club.example/wp-json/kbpl/v1/private-rooms?user=" + URLEncoder.encode(myNumer, "UTF-8"))
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val arr = JSONArray(conn.inputStream.bufferedReader().readText())
            rooms.value = List(arr.length()) { arr.getString(it) }
        }
    } catch (e: Exception) { /* Błędy połączenia są pomijane */ }
}
