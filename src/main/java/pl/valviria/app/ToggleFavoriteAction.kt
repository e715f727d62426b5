/*
 * Binds a pilot to a callback as a no-argument function that passes the pilot's number.
 */
package pl.valviria.app

import pl.valviria.app.MainActivity.PilotModel

class ToggleFavoriteAction(
    private val toggleFavorite: (String) -> Unit,
    private val pilot: PilotModel
) : () -> Unit {
    override fun invoke() = toggleFavoriteNow()
    fun toggleFavoriteNow() {
        toggleFavorite(pilot.numer)
    }
}
