/*
 * Sends an activation code by one of two routes. Active members use MainActivity.sendOtpCode,
 * while everyone else, including an unknown (null) status, goes through requestOtp. Both routes
 * move activationStep to 2 on success and clear isLoading afterwards.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitOtp(
    activity: MainActivity,
    context: Context,
    isMemberActive: MutableState<Boolean?>,
    fullName: MutableState<String>,
    selectedNumer: MutableState<String>,
    email: MutableState<String>,
    activationStep: MutableIntState,
    selectedWojewodztwo: MutableState<String>,
    miejscowosc: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    if (isMemberActive.value == true) {
        // Aktywny członek → wysyłka kodu przez sendOtpCode
        val (succ, msg) = activity.sendOtpCode(fullName.value, selectedNumer.value, email.value)
        // A null msg falls back to the generic toast text.
        if (succ) activationStep.intValue = 2
        else Toast.makeText(context, msg ?: "Błąd", Toast.LENGTH_LONG).show()
        isLoading.value = false
    } else {
        // Nowy pilot → rejestracja z wysyłką OTP przez serwer
        withContext(Dispatchers.IO) {
            requestOtp(fullName, email, selectedWojewodztwo, miejscowosc, context, activationStep)
        }
        // withContext waits for requestOtp, so loading ends only after its result or error is
        // shown.
        isLoading.value = false
    }
}
