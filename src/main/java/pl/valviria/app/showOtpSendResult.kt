/*
 * On success, moves activation to step 2. Otherwise, shows a short toast and leaves the step
 * unchanged.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState

internal suspend fun showOtpSendResult(succ: Boolean, context: Context, activationStep: MutableIntState) {
    if (succ) {
        activationStep.intValue = 2
    } else {
        Toast.makeText(context, "Błąd wysyłki kodu", Toast.LENGTH_SHORT).show()
    }
}
