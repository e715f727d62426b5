/*
 * Turns a server JSON reply into either a session for an unaffiliated user or an error toast. On
 * success it normalizes the returned number and hands the callback a session that carries the PIN
 * the user entered.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.util.Locale

import org.json.JSONObject

fun handleLoginResponse(
    resp: JSONObject,
    onLoginSuccess: (MainActivity.UserSession) -> Unit,
    context: Context,
    pin: MutableState<String>
) {
    if (resp.optBoolean("success")) {
        // For example "oz12" is kept as is because the check ignores case, while "12-34" becomes
        // "OZ1234".
        var fetchedNumer = resp.getString("numer_pl")
        // Numbers without the OZ prefix are rebuilt as "OZ" followed by their digits only
        if (!fetchedNumer.uppercase(Locale.getDefault()).startsWith("OZ")) fetchedNumer = "OZ" + fetchedNumer.replace(Regex("[^0-9]"), "")

        onLoginSuccess(
            MainActivity.UserSession(
                MainActivity.UserRole.UNAFFILIATED,
                resp.getString("name"),
                fetchedNumer,
                "",
                "",
                pin.value
            )
        )
    } else {
        // A reply without a message falls back to a fixed default text.
        Toast.makeText(context, resp.optString("message", "Błąd"), Toast.LENGTH_LONG).show()
    }
}
