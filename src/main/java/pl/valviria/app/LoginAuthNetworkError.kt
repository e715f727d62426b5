/*
 * Turns off the loading flag and shows a short network-error toast; loginAuthRequest calls it on
 * the main dispatcher.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun loginAuthNetworkError(context: Context, isLoading: MutableState<Boolean>) {
    isLoading.value = false
    Toast.makeText(context, "Błąd sieci", Toast.LENGTH_SHORT).show()
}
