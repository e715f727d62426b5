/*
 * Fetches the chat between two numbers with a blocking GET and turns the JSON array into ChatMsg
 * objects in server order. Both numbers are URL-encoded into the query. Errors are swallowed, so
 * the caller gets an empty or partly filled list instead of an exception.
 */
package pl.valviria.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray

fun fetchMessagesWPAsync(myNumer: String, targetNumer: String): List<MainActivity.ChatMsg> {
    val list = java.util.ArrayList<MainActivity.ChatMsg>()
    try {
        val api = "https://buggy-club.example/wp-json/kbpl/v1/chat?user=" +
            URLEncoder.encode(myNumer, "UTF-8") + "&target=" + URLEncoder.encode(targetNumer, "UTF-8")
        val url = URL(api)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // A connect or read that stalls past 5 seconds throws and lands in the catch, returning
        // what was collected.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // Any status other than 200 skips parsing and returns the empty list.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            val jsonArr = JSONArray(resp)
            for (i in 0 until jsonArr.length()) {
                // getString throws when id, sender_numer, message or created_at is missing, which
                // stops the loop and keeps only earlier messages; image_url alone defaults to
                // empty.
                val obj = jsonArr.getJSONObject(i)
                list.add(
                    MainActivity.ChatMsg(
                        id = obj.getString("id"),
                        senderNumer = obj.getString("sender_numer"),
                        message = obj.getString("message"),
                        imageUrl = obj.optString("image_url", ""),
                        createdAt = obj.getString("created_at")
                    )
                )
            }
        }
        conn.disconnect()
    } catch (e: Exception) { /* Błędy połączenia są pomijane */ }
    return list
}
