/*
 * Clears the deleting flag and shows a long network-error toast; the dialog flag is left as it
 * was.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun onAccountDeleteNetworkError(
    context: Context,
    isDeletingAccount: MutableState<Boolean>
) {
    isDeletingAccount.value = false
    Toast.makeText(context, "Błąd sieci podczas usuwania konta.", Toast.LENGTH_LONG).show()
}
