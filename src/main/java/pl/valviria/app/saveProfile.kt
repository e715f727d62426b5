/*
 * Sends the edited nick and nick-only flag as JSON to the profile endpoint, along with the
 * session's numerPl and pin, and applies them locally only after a 2xx reply. The network overload
 * does its request on the caller's dispatcher, so it must be called off the main thread. It
 * switches to Dispatchers.Main for every UI effect. On success it builds an updated session copy
 * and hands it to the local overload, which publishes it, stores the nick fields in the kbpl_auth
 * preferences and shows a toast. A 401 reply and other statuses get distinct toasts.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.valviria.app.MainActivity.UserSession
import java.net.HttpURLConnection
import java.net.URL

suspend fun saveProfile(
    onUserSessionUpdate: (UserSession) -> Unit,
    updatedSession: UserSession,
    context: Context,
    tempNick: MutableState<String>,
    tempUseOnlyNick: MutableState<Boolean>
) {
    // The session is published before the preferences are written, so both hold the same values;
    // apply() writes the preferences asynchronously.
    onUserSessionUpdate(updatedSession)
    context.getSharedPreferences("kbpl_auth", Context.MODE_PRIVATE).edit()
        .putString("user_nick", tempNick.value)
        .putBoolean("user_use_only_nick", tempUseOnlyNick.value)
        .apply()
    Toast.makeText(context, "Profil zapisany!", Toast.LENGTH_SHORT).show()
}

suspend fun saveProfile(
    userSession: MainActivity.UserSession,
    tempNick: MutableState<String>,
    tempUseOnlyNick: MutableState<Boolean>,
    onUserSessionUpdate: (MainActivity.UserSession) -> Unit,
    context: Context,
    isSavingProfile: MutableState<Boolean>
) {
    try {
        val url = URL("https://app-backend.example/wp-json/kbpl/v1/update-profile")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; utf-8")
        conn.doOutput = true
        val os = conn.outputStream
        val json = JSONObject().apply {
            put("numer_pl", userSession.numerPl)
            put("pin", userSession.pin)
            put("nick", tempNick.value)
            put("use_only_nick", tempUseOnlyNick.value)
        }
        os.write(json.toString().toByteArray(Charsets.UTF_8))
        // Reading the status code sends the buffered body and waits for the reply; an IO failure
        // here falls into the catch.
        val responseCode = conn.responseCode
        if (responseCode in 200..299) {
            val updatedSession = userSession.copy(
                nick = tempNick.value,
                useOnlyNick = tempUseOnlyNick.value
            )
            withContext(Dispatchers.Main) {
                saveProfile(onUserSessionUpdate, updatedSession, context, tempNick, tempUseOnlyNick)
            }
        } else if (responseCode == 401) {
            withContext(Dispatchers.Main) {
                showNoAuthorizationToast(context)
            }
        } else {
            withContext(Dispatchers.Main) { 
                showSaveError(context, conn) 
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Błąd sieci", Toast.LENGTH_SHORT).show()
        }
    } finally {
        withContext(Dispatchers.Main) { 
            isSavingProfile.value = false
        }
    }
}
