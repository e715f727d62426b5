/*
 * Completes an OTP login along one of two paths, chosen by whether membership is known to be
 * active. Active members are verified through the activity and logged in as pilots, with null
 * fields turned into empty strings. Anyone else, including members whose status is still null,
 * goes through the email-based PIN request on the IO dispatcher. The loading flag is cleared after
 * either path returns.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifyOtpAndLogin(
    activity: MainActivity,
    onLoginSuccess: (MainActivity.UserSession) -> Unit,
    context: Context,
    isMemberActive: MutableState<Boolean?>,
    selectedNumer: MutableState<String>,
    otpCode: MutableState<String>,
    pin: MutableState<String>,
    email: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    if (isMemberActive.value == true) {
        val (succ, name, av, pu, msg) = activity.verifyOtpAndSetPin(selectedNumer.value, otpCode.value, pin.value)
        if (succ) onLoginSuccess(MainActivity.UserSession(MainActivity.UserRole.PILOT, name ?: "", selectedNumer.value, av ?: "", pu ?: "", pin.value))
        else Toast.makeText(context, msg ?: "Błąd", Toast.LENGTH_LONG).show()
    } else {
        withContext(Dispatchers.IO) { requestPinLogin(email, otpCode, pin, onLoginSuccess, context) }
    }
    isLoading.value = false
}
