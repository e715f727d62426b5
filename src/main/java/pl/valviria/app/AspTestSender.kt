/*
 * Posts a test alarm as JSON, built from the user session, to the ASP endpoint. It then hands the
 * HTTP status, or any thrown exception, to a handler on the main thread. The network calls run on
 * the caller's dispatcher, and only the reporting switches to Dispatchers.Main.
 */
package pl.valviria.app

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun MainActivity.sendAspTest(session: MainActivity.UserSession, context: Context, isTestingAsp: MutableState<Boolean>) {
    try {
        val url = URL("https://alarm-server.example/wp-json/kbpl/v1/asp-alarm")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true

        val json = JSONObject().apply {
            put("name", session.displayName)
            put("numer_pl", session.numerPl)
            put("lat", 0.0) // Wysyłamy 0, bo to tylko test
            put("lon", 0.0)
            put("phones", session.aspPhones)
            put("is_emergency", false)
            put("alert_title", "TEST SYSTEMU ASP")
            put("alert_body", "Testowe powiadomienie systemu ASP wywołane przez: ${session.displayName}. Nie wymaga żadnej reakcji.")
            // Each guardian is trimmed before it is added, and the session's order is kept.
            put("guardians", JSONArray().apply { session.aspGuardians.forEach { put(it.trim()) } })
        }

        conn.outputStream.use { os ->
            val writer = OutputStreamWriter(os, "UTF-8")
            writer.write(json.toString())
            writer.flush()
        }

        // Reading responseCode waits for the server reply. Codes of 4xx or 5xx are returned here,
        // not thrown.
        val responseCode = conn.responseCode
        withContext(Dispatchers.Main) {
            showAspTestResult(responseCode, context, isTestingAsp)
        }
    } catch (e: Exception) {
        // Any connection, write or JSON error ends here, and isTestingAsp is passed on unchanged.
        withContext(Dispatchers.Main) {
            showAspTestError(context, e, isTestingAsp)
        }
    }
}
