/*
 * Asks the server to change the PIN for the session's numerPl. On success it closes the dialog and
 * clears both fields. On failure it keeps the fields so the user can retry.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun MainActivity.changePin(session: MainActivity.UserSession, context: Context, oldPin: MutableState<String>, newPin: MutableState<String>, showChangePinDialog: MutableState<Boolean>) {
    val (success, message) = changePinOnServer(
        session.numerPl,
        oldPin.value,
        newPin.value
    )
    if (success) {
        Toast.makeText(context, "Hasło/PIN zmienione!", Toast.LENGTH_SHORT).show()
        showChangePinDialog.value = false
        oldPin.value = ""
        newPin.value = ""
    } else {
        // A null server message falls back to a generic error text.
        Toast.makeText(context, message ?: "Błąd zmiany!", Toast.LENGTH_LONG).show()
    }
}
