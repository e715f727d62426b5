/*
 * Counts remainingSeconds down from 120, one per second, stopping at zero or as soon as
 * aspWarningShown turns false.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun runAspCountdown(
    remainingSeconds: MutableIntState,
    aspWarningShown: MutableState<Boolean>
) {
    remainingSeconds.intValue = 120
    while (remainingSeconds.intValue > 0 && aspWarningShown.value) {
        delay(1000)
        remainingSeconds.intValue--
    }
}
