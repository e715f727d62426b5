package pl.valviria.app

import android.content.Context
import android.widget.Toast

/**
 * Same message as the network-failure Toast in saveProfile.
 */
fun showConnectionError(context: Context) {
    Toast.makeText(context, "Błąd sieci", Toast.LENGTH_SHORT).show()
}
