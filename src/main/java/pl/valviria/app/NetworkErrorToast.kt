/*
 * Shows a short, fixed error toast; the PIN login request calls it on any exception.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

fun showNetworkError(context: Context) {
    Toast.makeText(context, "Błąd sieci", Toast.LENGTH_SHORT).show()
}
