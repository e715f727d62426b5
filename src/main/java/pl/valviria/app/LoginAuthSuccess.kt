/*
 * Clears loading, then either builds a session from the reply and passes it to onLoginSuccess, or
 * shows the server message in a long toast. A missing "numer_pl" or "name" makes getString throw,
 * which loginAuthRequest sends to the network-error path.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.Locale

suspend fun loginAuthSuccess(
    resp: JSONObject,
    onLoginSuccess: (MainActivity.UserSession) -> Unit,
    context: Context,
    isLoading: MutableState<Boolean>,
    loginPin: MutableState<String>
) {
    isLoading.value = false
    if (resp.optBoolean("success")) {
        // Example: "12-34" becomes "OZ1234", while "oz55" is kept unchanged because the prefix
        // check ignores case.
        var fetchedNumer = resp.getString("numer_pl")
        // Numbers without the "OZ" prefix are reduced to their digits and prefixed
        if (!fetchedNumer.uppercase(Locale.getDefault()).startsWith("OZ")) fetchedNumer = "OZ" + fetchedNumer.replace(Regex("[^0-9]"), "")
        val ozNick = resp.optString("nick", "")
        val ozUseOnly = resp.optBoolean("use_only_nick", false)

        // The session stores the PIN typed at login, with two fields left as empty strings.
        onLoginSuccess(MainActivity.UserSession(MainActivity.UserRole.UNAFFILIATED, resp.getString("name"), fetchedNumer, "", "", loginPin.value, nick = ozNick, useOnlyNick = ozUseOnly))
    } else Toast.makeText(context, resp.optString("message", "Błąd"), Toast.LENGTH_LONG).show()
}
