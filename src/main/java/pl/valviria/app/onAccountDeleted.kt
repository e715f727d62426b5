/*
 * Finishes a confirmed deletion: clears both the busy and dialog flags, shows a long confirmation
 * toast, and calls onLogout last.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun onAccountDeleted(
    context: Context,
    onLogout: () -> Unit,
    isDeletingAccount: MutableState<Boolean>,
    showDeleteAccountDialog: MutableState<Boolean>
) {
    isDeletingAccount.value = false
    showDeleteAccountDialog.value = false
    Toast.makeText(context, "Konto zostało usunięte.", Toast.LENGTH_LONG).show()
    onLogout()
}
