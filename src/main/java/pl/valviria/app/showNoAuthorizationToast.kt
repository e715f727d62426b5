/*
 * Shows a long toast asking the user to log in again when authorization fails.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

suspend fun showNoAuthorizationToast(context: Context) {
    Toast.makeText(
        context,
        "Brak autoryzacji! Wyloguj się i zaloguj ponownie.",
        Toast.LENGTH_LONG
    ).show()
}
