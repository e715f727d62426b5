/*
 * Shows a brief toast confirming to the user that the garage was saved.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast

fun showGarageSaved(context: Context) {
    Toast.makeText(context, "Garaż zapisany!", Toast.LENGTH_SHORT).show()
}
