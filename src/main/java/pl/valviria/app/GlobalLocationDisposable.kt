/*
 * Stops the location updates for the given callback when the Compose effect that owns this object
 * is disposed.
 */
package pl.valviria.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

class GlobalLocationDisposable(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locationCallback: GlobalLocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
