/*
 * Posts the email and PIN as JSON to the login endpoint and parses the reply as a JSON object. It
 * then hands the result to loginAuthSuccess on the main dispatcher. The connection work is
 * blocking and runs in the caller's context; only the callbacks switch to Main. Any exception,
 * including a reply that is not JSON, goes to loginAuthNetworkError.
 */
package pl.valviria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

suspend fun loginAuthRequest(
    loginEmail: MutableState<String>,
    loginPin: MutableState<String>,
    onLoginSuccess: (MainActivity.UserSession) -> Unit,
    context: Context,
    isLoading: MutableState<Boolean>
) {
    try {
        val url = URL("https://api.example/wp-json/kbpl/v1/pn-login")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        // The PIN is sent under the "password" key.
        conn.outputStream.use { it.write(JSONObject().apply { put("email", loginEmail.value); put("password", loginPin.value) }.toString().toByteArray()) }
        // For non-200 codes the error stream is read, so the server's failure body still reaches
        // loginAuthSuccess.
        val resp = JSONObject(BufferedReader(InputStreamReader(if (conn.responseCode == 200) conn.inputStream else conn.errorStream)).use { it.readText() })
        conn.disconnect()
        withContext(Dispatchers.Main) { loginAuthSuccess(resp, onLoginSuccess, context, isLoading, loginPin) }
    } catch (e: Exception) { withContext(Dispatchers.Main) { loginAuthNetworkError(context, isLoading) } }
}
