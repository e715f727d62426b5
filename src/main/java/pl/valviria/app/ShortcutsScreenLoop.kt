package pl.valviria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Pętla sprawdzająca aktywnych pilotów co stałe 10 sekund,
 * dopóki zakres korutyny jest aktywny.
 */
internal suspend fun runLiveCheckLoop(
    scope: kotlinx.coroutines.CoroutineScope,
    userSession: MainActivity.UserSession,
    someoneIsLive: androidx.compose.runtime.MutableState<Boolean>
) {
    // The 10 s delay is counted after each check finishes, so a slow request stretches the
    // interval.
    while (scope.isActive) {
        withContext(Dispatchers.IO) {
            checkLivePilots(userSession, someoneIsLive)
        }
        // delay is cancellable, so cancelling the scope ends the loop here without waiting for the
        // next isActive check.
        kotlinx.coroutines.delay(10000)
    }
}
