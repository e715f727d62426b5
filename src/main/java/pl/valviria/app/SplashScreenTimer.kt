package pl.valviria.app

import kotlinx.coroutines.delay

/**
 * Obsługuje czas wyświetlania ekranu powitalnego: po 2,5 s włącza wygaszanie,
 * a po kolejnych 0,4 s wywołuje onSplashFinished (również przy błędzie).
 * delay() z Kotlin Coroutines, w odróżnieniu od Thread.sleep(), nie blokuje wątku głównego.
 */
internal suspend fun runSplashTimer(
    onSplashFinished: () -> Unit,
    startFadeOut: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        delay(2500)
        startFadeOut.value = true
        delay(400)
    } catch (e: Exception) {
        // Cancellation also arrives as an exception, so it is logged here before finally runs.
        e.printStackTrace()
    } finally {
        // Runs on success, error and cancellation alike, so the splash never stays up.
        onSplashFinished()
    }
}
