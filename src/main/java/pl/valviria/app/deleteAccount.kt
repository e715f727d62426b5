package pl.valviria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.valviria.app.MainActivity.UserSession
import java.net.HttpURLConnection
import java.net.URL

suspend fun deleteAccount(
    session: UserSession,
    context: Context,
    onLogout: () -> Unit,
    isDeletingAccount: MutableState<Boolean>,
    showDeleteAccountDialog: MutableState<Boolean>
) {
    try {
        val url = URL("https://app.example/wp-json/kbpl/v1/pn-delete")
        // No timeouts are set on the connection, so the defaults of HttpURLConnection apply.
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        
        // The account is identified by the session's numer_pl and pin sent in the JSON body.
        val postData = JSONObject().apply {
            put("numer_pl", session.numerPl)
            put("pin", session.pin)
        }.toString()
        
        conn.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
        // The buffered request body is only sent once the response is read
        val code = conn.responseCode
        conn.disconnect()
        
        // State changes and toasts must happen on the main thread, so both outcomes switch to
        // Dispatchers.Main. Only a 2xx reply means the server deleted the account.
        withContext(Dispatchers.Main) {
            if (code in 200..299) onAccountDeleted(context, onLogout, isDeletingAccount, showDeleteAccountDialog)
            else onAccountDeleteNetworkError(context, isDeletingAccount)
        }
    } catch (e: Exception) {
        // Any exception, including one raised while building the body, is reported as a network
        // error.
        withContext(Dispatchers.Main) { onAccountDeleteNetworkError(context, isDeletingAccount) }
    }
}
