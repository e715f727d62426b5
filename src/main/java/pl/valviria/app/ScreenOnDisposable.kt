package pl.valviria.app

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/**
 * Klasa (Disposable) używana przez DisposableEffect do wyłączenia
 * keepScreenOn na widoku przy jego usunięciu (dispose).
 */
internal class ScreenOnDisposable(
    private val currentView: View
) : DisposableEffectResult {
    /**
     * Paired with an effect that sets keepScreenOn, so the flag is cleared when the composable
     * leaves the screen.
     */
    override fun dispose() {
        currentView.keepScreenOn = false
    }
}
