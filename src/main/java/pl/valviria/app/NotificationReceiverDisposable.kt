/*
 * Unregisters the receiver from the given context when the owning Compose effect is disposed.
 */
package pl.valviria.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class NotificationReceiverDisposable(
    private val context: Context,
    private val receiver: NotificationReceiver
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
