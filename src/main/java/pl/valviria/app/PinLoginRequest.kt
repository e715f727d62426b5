/*
 * Posts email, OTP code and PIN as JSON to the portal's verify endpoint and passes the parsed
 * reply to the response handler on the main thread. Any exception along the way, including a body
 * that is not valid JSON, becomes a network error toast instead.
 */
package pl.valviria.app

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun requestPinLogin(
    email: MutableState<String>,
    otpCode: MutableState<String>,
    pin: MutableState<String>,
    onLoginSuccess: (MainActivity.UserSession) -> Unit,
    context: Context
) {
    try {
        val url = URL("https://portal.example/wp-json/kbpl/v1/pn-verify")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.outputStream.write(
            JSONObject().apply {
                put("email", email.value)
                put("otp_code", otpCode.value)
                put("password", pin.value)
            }.toString().toByteArray()
        )
        // A non-200 status still has its body read from the error stream, so server error messages
        // can reach the handler's toast.
        val resp = JSONObject(BufferedReader(InputStreamReader(if (conn.responseCode == 200) conn.inputStream else conn.errorStream)).use { it.readText() })
        conn.disconnect()
        withContext(Dispatchers.Main) { handleLoginResponse(resp, onLoginSuccess, context, pin) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showNetworkError(context) }
    }
}
