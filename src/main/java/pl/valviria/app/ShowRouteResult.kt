package pl.valviria.app

import android.content.Context
import android.widget.Toast

/**
 * Any 2xx marks the route published and hands it back to be saved; other codes only show the code.
 */
fun showRouteResult(
    responseCode: Int,
    route: MainActivity.SavedRoute,
    onUpdateRoute: (MainActivity.SavedRoute) -> Unit,
    context: Context
) {
    if (responseCode in 200..299) {
        onUpdateRoute(route.copy(isPublished = true))
        Toast.makeText(context, "Trasa opublikowana!", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Błąd publikacji (Kod: $responseCode)", Toast.LENGTH_SHORT).show()
    }
}
