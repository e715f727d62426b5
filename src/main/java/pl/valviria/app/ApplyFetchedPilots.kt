/*
 * Replaces the Compose pilot list state with a freshly fetched list in one assignment.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState

internal fun applyFetchedPilots(fetchedPilots: List<MainActivity.PilotModel>, pilotsListState: MutableState<List<MainActivity.PilotModel>>) {
    pilotsListState.value = fetchedPilots
}
