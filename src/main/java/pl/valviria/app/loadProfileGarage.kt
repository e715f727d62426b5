package pl.valviria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.valviria.app.MainActivity.PilotModel
import pl.valviria.app.MainActivity.UserSession

internal suspend fun loadProfileGarage(
    session: UserSession,
    isObserver: Boolean,
    isUnaffiliated: Boolean,
    resolvedProfileUrl: MutableState<String>,
    pilotsListState: MutableState<List<PilotModel>>,
    garageKites: MutableState<String>,
    garageImagesBase64: MutableState<List<String>>,
    isGarageLoaded: MutableState<Boolean>
) {
    // Runs the whole load on the IO dispatcher so network work in loadProfileData never
    // blocks the caller's thread; the state holders are passed through unchanged for it to fill.
    withContext(Dispatchers.IO) {
        loadProfileData(
            user = session,
            isObserver = isObserver,
            isUnaffiliated = isUnaffiliated,
            resolvedProfileUrl = resolvedProfileUrl,
            pilotsListState = pilotsListState,
            garageKites = garageKites,
            garageImagesBase64 = garageImagesBase64,
            isGarageLoaded = isGarageLoaded
        )
    }
}
