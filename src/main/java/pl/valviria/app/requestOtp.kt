/*
 * Posts a new pilot's registration details as JSON to the club portal's OTP endpoint and reports
 * the outcome on the main thread. Any response goes to showOtpSendResult, and a thrown exception
 * goes to showConnectionError. The network calls block, so the caller runs this on Dispatchers.IO.
 */
package pl.valviria.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun requestOtp(
    fullName: MutableState<String>,
    email: MutableState<String>,
    selectedWojewodztwo: MutableState<String>,
    miejscowosc: MutableState<String>,
    context: Context,
    activationStep: MutableIntState
) {
    try {
        val url = URL("https://club-portal.example/wp-json/club/v1/pn-register-otp")
        val conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
        // The body uses the keys name, email, wojewodztwo and miejscowosc, read from the state
        // values at call time.
        conn.outputStream.write(JSONObject().apply {
            put("name", fullName.value)
            put("email", email.value)
            put("wojewodztwo", selectedWojewodztwo.value)
            put("miejscowosc", miejscowosc.value)
        }.toString().toByteArray())

        // Only an exact 200 counts as success, so a 201 would still show the send-error toast.
        val succ = conn.responseCode == 200
        withContext(Dispatchers.Main) {
            showOtpSendResult(succ, context, activationStep)
        }
    } catch (e: Exception) {
        // Covers failures while connecting, writing the body or reading the status.
        withContext(Dispatchers.Main) {
            showConnectionError(context)
        }
    }
}
