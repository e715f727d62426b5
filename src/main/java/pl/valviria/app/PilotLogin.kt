/*
 * Logs a pilot in with number and PIN through the activity, then builds a pilot session or shows
 * an error toast.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun loginPilot(
    activity: MainActivity,
    onLoginSuccess: (MainActivity.UserSession) -> Unit,
    context: Context,
    loginNumer: MutableState<String>,
    loginPin: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    val res = activity.loginPilotOnServer(loginNumer.value, loginPin.value)
    isLoading.value = false
    // The result is read by position: success flag, name, two more strings, nick, nick-only flag,
    // then the error message. Entries that are missing or of another type fall back to empty,
    // false or a default message.
    if (res[0] as Boolean) onLoginSuccess(MainActivity.UserSession(MainActivity.UserRole.PILOT, res[1] as? String ?: "", loginNumer.value, res[2] as? String ?: "", res[3] as? String ?: "", loginPin.value, nick = res[4] as? String ?: "", useOnlyNick = res[5] as? Boolean ?: false))
    else Toast.makeText(context, res[6] as? String ?: "Błąd logowania", Toast.LENGTH_LONG).show()
}
