/*
 * Posts a guardian number as JSON to a remote validation endpoint off the main thread and returns
 * a success flag paired with a name or a Polish message.
 */
package pl.valviria.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun validatePnGuardianOnServer(numer: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        val url = URL("https://guardian-registry.example/wp-json/kbpl/v1/validate-guardian")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.setRequestProperty("Content-Type", "application/json; utf-8")
        conn.doOutput = true
        conn.outputStream.use { it.write(JSONObject().apply { put("numer", numer) }.toString().toByteArray()) }
        
        // Only 2xx replies are parsed; any other status yields a fixed failure text.
        if (conn.responseCode in 200..299) {
            val json = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).readText())
            // A missing success field counts as false, so the reply's message or a default is
            // returned.
            if (json.optBoolean("success")) Pair(true, json.optString("name"))
            else Pair(false, json.optString("message", "Nie odnaleziono"))
        } else Pair(false, "Błąd weryfikacji")
    } catch (e: Exception) { Pair(false, "Błąd połączenia") }
}
