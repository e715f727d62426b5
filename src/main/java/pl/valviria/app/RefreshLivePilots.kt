/*
 * Publishes a freshly fetched pilot list to Compose state and then clears the fetching flag.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState

import pl.valviria.app.MainActivity.LivePilotModel

fun refreshLivePilots(
    fetched: List<LivePilotModel>,
    livePilots: MutableState<List<LivePilotModel>>,
    isFetching: MutableState<Boolean>
) {
    livePilots.value = fetched
    isFetching.value = false
}
